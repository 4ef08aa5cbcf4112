package com.ca.signer;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import com.ca.utils.Base64;
import com.ca.utils.MessageDigestAlgorithm;

/**
 * What the document signers share: the hash algorithm and the check of the external signature.
 */
public abstract class BaseHashSigner {

	protected MessageDigestAlgorithm _hashAlgorithm = MessageDigestAlgorithm.SHA256;

	protected String HASH_ALGORITHM = _hashAlgorithm.toString();

	/** the digest algorithm's OID by the length of its hash: SHA1, SHA256, SHA384, SHA512 */
	private static final Map<Integer, String> DIGEST_OIDS = Map.of(20, "1.3.14.3.2.26",
			32, "2.16.840.1.101.3.4.2.1", 48, "2.16.840.1.101.3.4.2.2", 64, "2.16.840.1.101.3.4.2.3");

	/**
	 * @param alg the hash algorithm of the document's hashes
	 */
	public void setHashAlgorithm(MessageDigestAlgorithm alg) {
		_hashAlgorithm = alg;
		HASH_ALGORITHM = alg.toString();
	}

	/**
	 * @param certBase64 Base64 DER of an X.509 certificate
	 * @return the certificate
	 * @throws HashSignerException when certBase64 is not an X.509 certificate
	 */
	protected static X509Certificate getCertificate(String certBase64) throws HashSignerException {
		try {
			byte[] der = Base64.getDecoder().decode(certBase64);
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new HashSignerException("certBase64 is not an X.509 certificate", e);
		}
	}

	/**
	 * Checks that signedHashBase64 is the RSA PKCS#1 v1.5 signature, by the certificate's key, of the DigestInfo of hash.
	 * The digest algorithm is the one whose length the hash has: SHA1, SHA256, SHA384 or SHA512.
	 * @param hash the hash that was handed to the external signer
	 * @param cert the signer's certificate
	 * @param signedHashBase64 the value returned from the external signer
	 * @return true if it is that signature, otherwise false
	 */
	protected static boolean checkHashSignature(byte[] hash, X509Certificate cert, String signedHashBase64) {
		if (hash == null) return false;
		try {
			String oid = DIGEST_OIDS.get(hash.length);
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(oid), DERNull.INSTANCE), hash).getDEREncoded();
			Signature verifier = Signature.getInstance("NONEwithRSA");
			verifier.initVerify(cert.getPublicKey());
			verifier.update(digestInfo);
			return verifier.verify(Base64.getDecoder().decode(signedHashBase64));
		} catch (GeneralSecurityException | RuntimeException e) {
			return false;
		}
	}
}
