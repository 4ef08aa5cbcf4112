/*
 * Tests XML signing through the factory and the external signer. The output is parsed
 * namespace-aware and validated with the JDK's XML Digital Signature API, using the certificate's
 * public key. Cases cover signing the whole document or one element by id, placing the Signature
 * in an existing or a newly created element, the caller's hash algorithm, the namespace
 * propagation helpers, and refusals.
 */
package com.ca.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.ca.signer.DocumentType;
import com.ca.signer.HashSignerException;
import com.ca.signer.HashSignerFactory;
import com.ca.signer.IHashSginer;
import com.ca.stubs.ExternalSigner;
import com.ca.utils.MessageDigestAlgorithm;

class XmlHashSignerTest {

	private final ExternalSigner externalSigner = new ExternalSigner("src/test/resources/signer.p12", "changeit");

	XmlHashSignerTest() throws Exception {
	}

	private XmlParameter param() throws Exception {
		return new XmlParameter(Files.readAllBytes(Paths.get("example/sample.xml")), externalSigner.getCertificateBase64());
	}

	/** signs as a caller does: second hash, external signature, check, package */
	private Document sign(XmlParameter param, IHashSginer signer) throws Exception {
		String hash = signer.getSecondHashAsBase64();
		String signature = externalSigner.signHash(hash);
		assertTrue(signer.checkHashSignature(signature));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because the lookups below match elements by the XMLDSig
		// namespace.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signer.sign(hash, signature)));
	}

	private Element signatureOf(Document doc) {
		// Takes the first Signature element in document order.
		return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
	}

	private String digestMethod(Document doc) {
		return ((Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestMethod").item(0)).getAttribute("Algorithm");
	}

	private boolean validate(Document doc, Element referenced) throws Exception {
		// The key comes straight from the certificate, so validation does not depend on the
		// document's KeyInfo.
		DOMValidateContext context = new DOMValidateContext(CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(java.util.Base64.getDecoder().decode(externalSigner.getCertificateBase64()))).getPublicKey(),
				signatureOf(doc));
		if (referenced != null) {
			// Marks id as an XML ID so that a Reference URI such as #content-1 resolves. A parsed
			// DOM does not know id is an ID on its own.
			context.setIdAttributeNS(referenced, null, "id");
		}
		// validate checks the SignatureValue and the digest of every Reference.
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	@Test
	void signsWholeDocument() throws Exception {
		XmlParameter param = param();
		Document doc = sign(param, HashSignerFactory.genenrateSigner(DocumentType.XML, param));

		assertTrue(validate(doc, null));
		// With no options the Signature is placed directly under the root Invoice element.
		assertEquals("Invoice", signatureOf(doc).getParentNode().getNodeName());
		// The default SHA256 appears as the xmlenc sha256 URI.
		assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", digestMethod(doc));
		// The temporary folder must be SIGNSERVER_HASH under java.io.tmpdir.
		assertEquals(new File(System.getProperty("java.io.tmpdir"), "SIGNSERVER_HASH").getPath(), DsigSignature.getTmpFolder());
	}

	@Test
	void signsElementIntoSaveTagThatDocumentLacks() throws Exception {
		XmlParameter param = param();
		param.setTagSigning("Content");
		param.setReferenceId("content-1");
		param.setTagSaveSignature("Signatures");
		Document doc = sign(param, HashSignerFactory.genenrateSigner(DocumentType.XML, param));

		Element content = (Element) doc.getElementsByTagName("Content").item(0);
		// After signing, the signed element carries the referenceId as its id attribute.
		assertEquals("content-1", content.getAttribute("id"));
		assertTrue(validate(doc, content));
		Element saveTag = (Element) signatureOf(doc).getParentNode();
		assertEquals("Signatures", saveTag.getNodeName());
		assertEquals("Invoice", saveTag.getParentNode().getNodeName());
	}

	@Test
	void signsWholeDocumentIntoSaveTagThatDocumentLacks() throws Exception {
		XmlParameter param = param();
		param.setTagSaveSignature("Signatures");
		Document doc = sign(param, HashSignerFactory.genenrateSigner(DocumentType.XML, param));

		assertTrue(validate(doc, null));
		assertEquals("Signatures", signatureOf(doc).getParentNode().getNodeName());
	}

	@Test
	void signsIntoExistingSaveTagWithCallersHashAlgorithm() throws Exception {
		XmlParameter param = param();
		// Header already exists in the sample, so the Signature goes inside it.
		param.setTagSaveSignature("Header");
		IHashSginer signer = HashSignerFactory.genenrateSigner(DocumentType.XML, param);
		// Set after the factory builds the signer but before the first hash is requested.
		signer.setHashAlgorithm(MessageDigestAlgorithm.SHA1);
		Document doc = sign(param, signer);

		assertEquals("Header", signatureOf(doc).getParentNode().getNodeName());
		// SHA1 appears as the xmldsig sha1 URI.
		assertEquals("http://www.w3.org/2000/09/xmldsig#sha1", digestMethod(doc));
	}

	@Test
	void propagatesDeclarationsOfEveryAncestor() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream("<a xmlns='urn:a' xmlns:p='urn:p'><b xmlns='urn:b'><c/></b></a>".getBytes()));
		Element target = dbf.newDocumentBuilder().parse(new ByteArrayInputStream("<q:t xmlns:q='urn:q'/>".getBytes())).getDocumentElement();
		// The nearest default namespace (urn:b from b, not urn:a) is carried over, together with
		// prefixed declarations from farther ancestors such as p.
		XmlUtils.AddNamespacesElement(target, XmlUtils.GetPropagatedAttributes((Element) doc.getElementsByTagName("c").item(0)));

		assertEquals("urn:b", target.getAttribute("xmlns"));
		assertEquals("urn:p", target.getAttribute("xmlns:p"));
	}

	@Test
	void checkRefusesSignatureOfAnotherHash() throws Exception {
		IHashSginer signer = HashSignerFactory.genenrateSigner(DocumentType.XML, param());
		// The second hash is computed first, so the check compares against a real document hash.
		signer.getSecondHashAsBase64();

		// A fixed hash that is not the document's makes the check return false instead of
		// throwing.
		assertFalse(signer.checkHashSignature(externalSigner.signHash("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")));
	}

	@Test
	void refusesAbsentTagSigning() throws Exception {
		XmlParameter param = param();
		param.setTagSigning("Missing");
		param.setReferenceId("missing-1");
		IHashSginer signer = HashSignerFactory.genenrateSigner(DocumentType.XML, param);

		// An absent tagSigning element is not noticed when the signer is built; the refusal comes
		// when the hash is requested.
		assertThrows(HashSignerException.class, signer::getSecondHashAsBase64);
	}
}
