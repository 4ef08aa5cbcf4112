/*
 * Signs a PDF around an external signer in two steps. prepare builds, once, an appended signed
 * revision in memory with a hole reserved for a detached PKCS#7. It hashes the bytes outside the
 * hole (first hash), then hashes the PKCS#7 signed attributes built over that hash (second hash),
 * which is what the external signer signs. sign puts the returned raw RSA signature into the
 * PKCS#7, pads it into the hole and closes the stamper. Every public method calls prepare first,
 * so comments and setHashAlgorithm only count if they come before that first call.
 */
package com.ca.pdf;

import com.ca.signer.BaseHashSigner;
import com.ca.signer.HashSignerException;
import com.ca.signer.IHashSginer;
import com.ca.signer.SignatureParameter;
import com.ca.utils.Base64;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation of signing PDF document with an embedded PKCS#7 detached signature.
 * The signed revision is prepared once; the external signer signs the digest of its signed attributes.
 */
public class PdfHashSigner extends BaseHashSigner implements IHashSginer {

	public enum FontName {
		Times_New_Roman,
		Roboto,
		Arial
	}

	public enum FontStyle {
		Normal,
		Bold,
		Italic,
		BoldItalic,
		Underline
	}

	/** bytes reserved in the document for the PKCS#7 signature */
	private static final int SIGNATURE_SIZE = 16384;

	/** digests over java.security.MessageDigest */
	private final ExternalDigest externalDigest = MessageDigest::getInstance;

	/**
	 * Read only by the first prepare; comments added after that are never drawn.
	 */
	private final List<PdfSignatureComment> comments = new ArrayList<>();
	private X509Certificate cert;
	private PdfReader reader;
	/**
	 * Receives the stamper's output; it holds the complete signed file only after sap.close in
	 * sign.
	 */
	private ByteArrayOutputStream signedPdf;
	/**
	 * Non-null means the revision is prepared; prepare resets it to null when it fails.
	 */
	private PdfSignatureAppearance sap;
	private PdfPKCS7 pkcs7;
	/**
	 * One Calendar is used for the appearance date, the signature dictionary date and the signed
	 * attributes. This keeps the attributes encoded at sign identical to the ones hashed at
	 * prepare.
	 */
	private Calendar signingTime;
	private byte[] firstHash;
	/**
	 * Digest of the DER signed attributes, which contain firstHash and signingTime; this, not
	 * firstHash, is what gets signed.
	 */
	private byte[] secondHash;

	@Override
	public void init(SignatureParameter param) throws HashSignerException {
		// The certificate is parsed before the PDF, so a bad certificate is reported even when the
		// data is also bad.
		cert = getCertificate(param.getCertBase64());
		try {
			reader = new PdfReader(param.getUnsignData());
		} catch (IOException | RuntimeException e) {
			// Unchecked parse errors are caught too, so any non-PDF bytes end up as a
			// HashSignerException.
			throw new HashSignerException("unsignData is not a PDF document", e);
		}
	}

	/**
	 * Adds a text, an image or the visible signature to a page of the signed revision.
	 * @param comment what to show, and where
	 */
	public void addComment(PdfSignatureComment comment) {
		// There is no null check here. A null entry fails in prepare, where the
		// NullPointerException becomes a HashSignerException.
		comments.add(comment);
	}

	@Override
	public String getSecondHashAsBase64() throws HashSignerException {
		// prepare runs only once, so repeated hash calls return the same values.
		prepare();
		return Base64.getEncoder().encodeToString(secondHash);
	}

	@Override
	public String getFistHashAsBase64() throws HashSignerException {
		prepare();
		return Base64.getEncoder().encodeToString(firstHash);
	}

	@Override
	public boolean checkHashSignature(String signedHashBase64) throws HashSignerException {
		prepare();
		// The signature is checked against secondHash, because the signed attributes are what the
		// external signer signs.
		return checkHashSignature(secondHash, cert, signedHashBase64);
	}

	@Override
	public byte[] sign(String externalSignature) throws HashSignerException {
		prepare();
		try {
			// The raw RSA value is handed in as the finished signature; no private key is ever
			// given to the PKCS#7.
			pkcs7.setExternalDigest(Base64.getDecoder().decode(externalSignature), null, "RSA");
			// This must use the same firstHash and signingTime as prepare, or the encoded
			// attributes would differ from the ones that were signed.
			byte[] encoded = pkcs7.getEncodedPKCS7(firstHash, signingTime, null, null);
			PdfDictionary update = new PdfDictionary();
			// copyOf pads with zero bytes to 16384, which is 32768 hex digits. Together with the
			// two brackets this fills the 32770 bytes reserved in prepare.
			update.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(encoded, SIGNATURE_SIZE)).setHexWriting(true));
			sap.close(update);
			return signedPdf.toByteArray();
		} catch (IOException | DocumentException | RuntimeException e) {
			throw new HashSignerException("Package signature failed", e);
		}
	}

	@Override
	public byte[] sign(String hashValue, String externalSignature) throws HashSignerException {
		prepare();
		// Bytes are compared, not text. A hash other than this document's is refused before
		// anything is written.
		if (!Arrays.equals(secondHash, Base64.getDecoder().decode(hashValue))) {
			throw new HashSignerException("hashValue is not the second hash of this document");
		}
		return sign(externalSignature);
	}

	/**
	 * Prepares the signed revision once: the comments, the signature field and the room for the signature,
	 * then the digest of its byte ranges (first hash) and of the signed attributes (second hash).
	 */
	private void prepare() throws HashSignerException {
		if (sap != null) {
			return;
		}
		try {
			signedPdf = new ByteArrayOutputStream();
			// Append mode keeps the original bytes and adds the signature as a new revision. The
			// null temp file keeps everything in memory.
			PdfStamper stamper = PdfStamper.createSignature(reader, signedPdf, '\0', null, true);
			sap = stamper.getSignatureAppearance();
			Certificate[] chain = new Certificate[] { cert };
			// Only the chain is given, with no private key, since the signature value comes from
			// outside.
			sap.setCrypto(null, chain, null, null);
			sap.setAcro6Layers(true);
			signingTime = Calendar.getInstance();
			sap.setSignDate(signingTime);
			// Comments must be drawn before preClose, because preClose fixes the bytes that are
			// hashed.
			for (PdfSignatureComment comment : comments) {
				addComment(stamper, comment);
			}
			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			dic.setDate(new PdfDate(signingTime));
			sap.setCryptoDictionary(dic);
			HashMap<PdfName, Integer> exclusionSizes = new HashMap<>();
			// 16384 signature bytes written as hex take 32768 characters, plus '<' and '>' gives
			// 32770.
			exclusionSizes.put(PdfName.CONTENTS, SIGNATURE_SIZE * 2 + 2);
			sap.preClose(exclusionSizes);

			// After preClose the byte ranges are final. The range stream is the whole file minus
			// the Contents hole.
			firstHash = digest(sap.getRangeStream());
			pkcs7 = new PdfPKCS7(null, chain, null, HASH_ALGORITHM, null, false);
			// The signed attributes embed firstHash as the message digest together with
			// signingTime; their digest is the value sent for signing.
			secondHash = digest(new ByteArrayInputStream(pkcs7.getAuthenticatedAttributeBytes(firstHash, signingTime, null)));
		} catch (IOException | DocumentException | GeneralSecurityException | RuntimeException e) {
			// Clearing sap makes a later call run prepare again instead of returning fields that
			// were only partly set.
			sap = null;
			throw new HashSignerException("Calculate hash failed", e);
		}
	}

	private void addComment(PdfStamper stamper, PdfSignatureComment comment) throws DocumentException, IOException {
		Rectangle rect = comment.getRectangle();
		// A comment whose rectangle is null is skipped without error.
		if (rect == null) {
			return;
		}
		switch (comment.getType()) {
			case SIGNATURE:
				sap.setVisibleSignature(rect, comment.getPage(), comment.getId());
				sap.setLayer2Text(comment.getText());
				sap.setLayer2Font(comment.getFont());
				byte[] graphic = comment.getImageBgBytes();
				// With an image, the appearance shows the graphic beside the description; without
				// one, only the text is shown.
				if (graphic != null) {
					sap.setSignatureGraphic(Image.getInstance(graphic));
					sap.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
				}
				break;
			case IMAGE:
				Image image = Image.getInstance(comment.getImageBgBytes());
				// scaleToFit keeps the aspect ratio inside the rectangle, and the image is
				// anchored at its lower-left corner.
				image.scaleToFit(rect.getWidth(), rect.getHeight());
				image.setAbsolutePosition(rect.getLeft(), rect.getBottom());
				stamper.getOverContent(comment.getPage()).addImage(image);
				break;
			// Every type other than SIGNATURE and IMAGE is laid out as left-aligned text, with
			// leading equal to the font size, above the page content. Text that does not fit the
			// rectangle is not drawn.
			default:
				Font font = comment.getFont();
				ColumnText text = new ColumnText(stamper.getOverContent(comment.getPage()));
				text.setSimpleColumn(new Phrase(comment.getText(), font), rect.getLeft(), rect.getBottom(),
						rect.getRight(), rect.getTop(), font.getSize(), Element.ALIGN_LEFT);
				text.go();
				break;
		}
	}

	private byte[] digest(InputStream data) throws IOException, GeneralSecurityException {
		// HASH_ALGORITHM is read at call time, so it reflects setHashAlgorithm calls made before
		// prepare.
		MessageDigest messageDigest = externalDigest.getMessageDigest(HASH_ALGORITHM);
		byte[] buf = new byte[8192];
		int n;
		// Reads in 8 KiB chunks until read returns -1 at the end of the stream.
		while ((n = data.read(buf)) > 0) {
			messageDigest.update(buf, 0, n);
		}
		return messageDigest.digest();
	}
}
