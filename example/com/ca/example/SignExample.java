/*
 * Command-line run of the whole signing flow. It reads the input, builds the parameters (with XML
 * placement options for the xml type), gets a signer from the factory, then calls in the order the
 * signer needs: second hash, external signature of that hash, check, and packaging of hash plus
 * signature into the output file.
 */
package com.ca.example;

import com.ca.pdf.PdfHashSigner;
import com.ca.pdf.PdfSignatureComment;
import com.ca.signer.DocumentType;
import com.ca.signer.HashSignerFactory;
import com.ca.signer.IHashSginer;
import com.ca.signer.SignatureParameter;
import com.ca.stubs.ExternalSigner;
import com.ca.utils.MessageDigestAlgorithm;
import com.ca.xml.XmlParameter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The library's caller: signs an XML or PDF file with the key of a PKCS#12 file, through the external signer's stand-in.
 * Options after the five arguments: hash=SHA1|SHA256|SHA384|SHA512, and for XML tagSigning=, referenceId=, tagSaveSignature=.
 */
public class SignExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: <xml|pdf> <input> <output> <keystore.p12> <password> [hash=SHA256] [tagSigning=TAG referenceId=ID] [tagSaveSignature=TAG]");
			System.exit(2);
		}
		Map<String, String> options = new HashMap<>();
		for (int i = 5; i < args.length; i++) {
			// Each option is split at its first '='. An argument without '=' makes substring
			// throw, and a repeated key overwrites the earlier value.
			options.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		ExternalSigner externalSigner = new ExternalSigner(args[3], args[4]);
		byte[] document = Files.readAllBytes(Paths.get(args[1]));
		// Any first argument other than xml, in any letter case, is signed as PDF.
		boolean xml = "xml".equalsIgnoreCase(args[0]);

		SignatureParameter param;
		if (xml) {
			XmlParameter xmlParam = new XmlParameter(document, externalSigner.getCertificateBase64());
			xmlParam.setTagSigning(options.get("tagSigning"));
			xmlParam.setReferenceId(options.get("referenceId"));
			xmlParam.setTagSaveSignature(options.get("tagSaveSignature"));
			param = xmlParam;
		} else {
			param = new SignatureParameter(document, externalSigner.getCertificateBase64());
		}
		IHashSginer signer = HashSignerFactory.genenrateSigner(xml ? DocumentType.XML : DocumentType.PDF, param);
		if (options.containsKey("hash")) {
			// The name must match a MessageDigestAlgorithm constant exactly, case included, or
			// valueOf throws. It is set before the first hash is taken.
			signer.setHashAlgorithm(MessageDigestAlgorithm.valueOf(options.get("hash")));
		}
		// The cast holds because the PDF type was requested. The visible signature box runs from
		// 36,36 to 286,106 on page 1 and has no text.
		if (!xml) {
			((PdfHashSigner) signer).addComment(new PdfSignatureComment(PdfSignatureComment.Types.SIGNATURE, "36,36,286,106", null, 1));
		}

		String hash = signer.getSecondHashAsBase64();
		String signature = externalSigner.signHash(hash);
		// The check's result is only printed; the file below is written either way.
		System.out.println("checkHashSignature: " + signer.checkHashSignature(signature));
		Files.write(Paths.get(args[2]), signer.sign(hash, signature));
		System.out.println("signed document written to " + args[2]);
	}
}
