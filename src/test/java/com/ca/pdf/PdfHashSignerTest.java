/*
 * Tests PDF signing end to end against iText's own verifier. Each signing test builds a signer
 * through the factory, has the external signer sign the second hash, and packages the result. It
 * then reopens the file and checks that the only signature covers the whole file and verifies.
 * Other tests cover the hash algorithm, where comments land, refusal of foreign hashes and bad
 * input, and how a font colour is parsed.
 */
package com.ca.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.ca.signer.DocumentType;
import com.ca.signer.HashSignerException;
import com.ca.signer.HashSignerFactory;
import com.ca.signer.IHashSginer;
import com.ca.signer.SignatureParameter;
import com.ca.stubs.ExternalSigner;
import com.ca.utils.MessageDigestAlgorithm;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

class PdfHashSignerTest {

	/**
	 * Paths are relative to the working directory. JUnit creates a new instance for each test, so
	 * every test gets fresh keys and PDF bytes.
	 */
	private final ExternalSigner externalSigner = new ExternalSigner("src/test/resources/signer.p12", "changeit");
	private final byte[] pdf = Files.readAllBytes(Paths.get("example/sample.pdf"));

	/**
	 * The constructor is declared only so the field initialisers may throw checked exceptions.
	 */
	PdfHashSignerTest() throws Exception {
	}

	private PdfHashSigner signer() throws Exception {
		return (PdfHashSigner) HashSignerFactory.genenrateSigner(DocumentType.PDF, new SignatureParameter(pdf, externalSigner.getCertificateBase64()));
	}

	/** signs as a caller does, then has iText verify the only signature, which must cover the whole document */
	private PdfPKCS7 signAndVerify(IHashSginer signer, PdfReader[] signed) throws Exception {
		String hash = signer.getSecondHashAsBase64();
		String signature = externalSigner.signHash(hash);
		assertTrue(signer.checkHashSignature(signature));
		// signed is a one-element array that passes the reopened reader back to the caller next to
		// the returned PKCS7.
		signed[0] = new PdfReader(signer.sign(hash, signature));
		AcroFields fields = signed[0].getAcroFields();
		String name = (String) fields.getSignatureNames().get(0);
		// Proves the byte range reaches the end of the file, so nothing was appended after the
		// signature was closed in.
		assertTrue(fields.signatureCoversWholeDocument(name));
		PdfPKCS7 pkcs7 = fields.verifySignature(name);
		// Checks the message digest against the byte ranges and the RSA value against the signed
		// attributes.
		assertTrue(pkcs7.verify());
		return pkcs7;
	}

	@Test
	void signsPdf() throws Exception {
		PdfHashSigner signer = signer();
		String firstHash = signer.getFistHashAsBase64();
		PdfReader[] signed = new PdfReader[1];
		PdfPKCS7 pkcs7 = signAndVerify(signer, signed);

		assertEquals("SHA256", pkcs7.getHashAlgorithm());
		// The first hash read after signing must equal the one read before, because prepare ran
		// only once.
		assertEquals(firstHash, signer.getFistHashAsBase64());
		// Field positions are page, llx, lly, urx, ury. A zero urx means the field has no visible
		// box, since no SIGNATURE comment was added.
		assertEquals(0, signed[0].getAcroFields().getFieldPositions((String) signed[0].getAcroFields().getSignatureNames().get(0))[3], 0.001);
	}

	@Test
	void showsCommentsOnTheirPages() throws Exception {
		BufferedImage picture = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		picture.getGraphics().setColor(Color.BLUE);
		picture.getGraphics().fillRect(0, 0, 20, 20);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		// Image comments take the picture as Base64 PNG.
		String image = Base64.getEncoder().encodeToString(png.toByteArray());

		PdfHashSigner signer = signer();
		signer.setHashAlgorithm(MessageDigestAlgorithm.SHA1);
		signer.addComment(new PdfSignatureComment(PdfSignatureComment.Types.TEXT, "50,700,300,750", "Approved", 1,
				PdfHashSigner.FontName.Arial, PdfHashSigner.FontStyle.Bold, 14, "ff0000", null));
		signer.addComment(new PdfSignatureComment(PdfSignatureComment.Types.IMAGE, "50,600,150,700", null, 2,
				PdfHashSigner.FontName.Arial, PdfHashSigner.FontStyle.Normal, 10, null, image));
		signer.addComment(new PdfSignatureComment(PdfSignatureComment.Types.SIGNATURE, "300,100,500,160", "Signed by the test", 2,
				PdfHashSigner.FontName.Roboto, PdfHashSigner.FontStyle.Italic, 10, "000", image));
		// A rectangle containing x must be left out without breaking the signing.
		signer.addComment(new PdfSignatureComment(PdfSignatureComment.Types.TEXT, "50,x,300,750", "Malformed", 1));
		PdfReader[] signed = new PdfReader[1];
		PdfPKCS7 pkcs7 = signAndVerify(signer, signed);

		assertEquals("SHA1", pkcs7.getHashAlgorithm());
		// ISO-8859-1 maps each byte to one character, so content operators can be searched as
		// text.
		String page1 = new String(signed[0].getPageContent(1), "ISO-8859-1");
		assertTrue(page1.contains("(Approved)") && page1.contains("1 0 0 rg"), page1);
		assertFalse(page1.contains("Malformed"));
		// The image comment on page 2 adds an XObject to page 2's resources.
		assertNotNull(signed[0].getPageN(2).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
		float[] position = signed[0].getAcroFields().getFieldPositions((String) signed[0].getAcroFields().getSignatureNames().get(0));
		// Shows that the rectangle text is llx,lly,urx,ury: page 2 at 300,100,500,160.
		assertArrayEquals(new float[] { 2, 300, 100, 500, 160 }, position, 0.001f);
	}

	@Test
	void refusesWhatIsNotItsOwn() throws Exception {
		PdfHashSigner signer = signer();
		String hash = signer.getSecondHashAsBase64();
		// 32 bytes, the length of a SHA256 hash, but not this document's hash.
		String otherHash = Base64.getEncoder().encodeToString(new byte[32]);

		// A signature over a different hash makes the check return false rather than throw.
		assertFalse(signer.checkHashSignature(externalSigner.signHash(otherHash)));
		// A valid signature paired with a foreign hash value is refused in sign.
		assertThrows(HashSignerException.class, () -> signer.sign(otherHash, externalSigner.signHash(hash)));
		// Non-PDF data and a non-certificate are both refused when the signer is built.
		assertThrows(HashSignerException.class, () -> HashSignerFactory.genenrateSigner(DocumentType.PDF,
				new SignatureParameter("not a pdf".getBytes(), externalSigner.getCertificateBase64())));
		assertThrows(HashSignerException.class, () -> HashSignerFactory.genenrateSigner(DocumentType.PDF,
				new SignatureParameter(pdf, Base64.getEncoder().encodeToString("not a certificate".getBytes()))));
	}

	@Test
	void fontColorReachesTheFont() {
		PdfSignatureComment comment = new PdfSignatureComment(PdfSignatureComment.Types.TEXT, "0,0,10,10", "x", 1,
				PdfHashSigner.FontName.Arial, PdfHashSigner.FontStyle.Normal, 10, "00ff00", null);
		// A six-digit hex colour becomes the font's Color.
		assertEquals(new Color(0, 255, 0), comment.getFont().getColor());

		// A three-digit value is widened to six digits, and setting it later changes the font that
		// getFont returns.
		comment.setFontColor("f00");
		assertEquals(new Color(255, 0, 0), comment.getFont().getColor());
	}
}
