/*
 * STAND-IN, not part of the library: the external signer (a USB token, an HSM or a remote signing
 * service) that the library's caller talks to, which this machine lacks. It holds its key in a
 * PKCS#12 file and signs a ready hash as such devices do: RSA PKCS#1 v1.5 over the hash's DigestInfo.
 * Used by the example program and the tests.
 */
package com.ca.stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public class ExternalSigner {

	private final PrivateKey key;
	private final X509Certificate certificate;

	/**
	 * @param keystorePath a PKCS#12 file with one key and its certificate
	 * @param password the file's and the key's password
	 */
	public ExternalSigner(String keystorePath, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystorePath)) {
			store.load(in, password.toCharArray());
		}
		String alias = store.aliases().nextElement();
		key = (PrivateKey) store.getKey(alias, password.toCharArray());
		certificate = (X509Certificate) store.getCertificate(alias);
	}

	/** @return the signer's certificate as Base64 DER */
	public String getCertificateBase64() throws Exception {
		return Base64.getEncoder().encodeToString(certificate.getEncoded());
	}

	/**
	 * @param hashBase64 a SHA1, SHA256, SHA384 or SHA512 hash, told apart by its length
	 * @return the Base64 RSA PKCS#1 v1.5 signature of the hash's DigestInfo
	 */
	public String signHash(String hashBase64) throws Exception {
		byte[] hash = Base64.getDecoder().decode(hashBase64);
		String oid = hash.length == 20 ? "1.3.14.3.2.26" : "2.16.840.1.101.3.4.2." + (hash.length / 16 - 1);
		Signature rsa = Signature.getInstance("NONEwithRSA");
		rsa.initSign(key);
		rsa.update(new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(oid), DERNull.INSTANCE), hash).getDEREncoded());
		return Base64.getEncoder().encodeToString(rsa.sign());
	}
}
