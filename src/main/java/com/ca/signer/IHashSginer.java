package com.ca.signer;

import com.ca.utils.MessageDigestAlgorithm;

/**
 * Main interface to signing document.
 * A document need to be signed in two steps embed manner or only once for detached.

 */
public interface IHashSginer {
	/**
     * This method aim to set param and check param is valid or not.
     * 
     * @param param, input file parameter
     * @throws HashSignerException, exception when param is invalid
     */
	void init(SignatureParameter param) throws HashSignerException;
	/**
	 * This method returns the second hash to embed into the document.
	 * @return the second hash of document as base-64 string
	 * @throws HashSignerException if calculate hash is failed
	 */
	String getSecondHashAsBase64() throws HashSignerException;
	
	/**
	 * This method returns the message digest to be signing as Base64 string.
	 * @return the hash value of document to be signing
	 * @throws HashSignerException if calculate hash is failed
	 */
	String getFistHashAsBase64() throws HashSignerException;
	
	/**
	 * This method checking that the value returned from external signer is the correct hash signature of the document.
	 * @param signedHashBase64 the value returned from external signer.
	 * @return true if is correct. Otherwise, false value will be returned
	 */
	boolean checkHashSignature(String signedHashBase64) throws HashSignerException;
	
	/**
	 * This method packaging the external signature into document to complete signing document in embed manner.
	 * @param externalSignature the signature value returned from external signer
	 * @return the packaged document as byte array
	 */
	byte[] sign(String externalSignature) throws HashSignerException;
	
	/**
	 * This method packaging the external signature into document to complete signing process in embed manner.
	 * @param hashValue second hash Base64 string value.
	 * @param externalSignature the signature value returned from external signer
	 * @return the packaged document as byte array
	 */
	byte[] sign(String hashValue, String externalSignature) throws HashSignerException; 
	
	/**
	 * This method to set the hash alg for calculating to create the first hash for signing
	 * @param alg
	 */
	void setHashAlgorithm(MessageDigestAlgorithm alg);
}
