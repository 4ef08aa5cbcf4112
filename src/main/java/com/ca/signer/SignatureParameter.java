/*
 * Holds the two inputs every signer needs: the unsigned document bytes and the certificate as
 * Base64. HashSignerFactory rejects a null unsignData; XmlParameter extends this class with XML
 * options.
 */
package com.ca.signer;

/**
 * input document parameter.
 *
 */
public class SignatureParameter {
	private byte[] unsignData; //require property
	private String certBase64; //require property
	
	public SignatureParameter()
	{
		
	}
	public SignatureParameter(byte[] unsignData, String certBase64)
	{
		this.unsignData = unsignData;
		this.certBase64 = certBase64;
	}
	public byte[] getUnsignData() {
		return unsignData;
	}
	public void setUnsignData(byte[] unsignData) {
		this.unsignData = unsignData;
	}
	public String getCertBase64() {
		return certBase64;
	}
	public void setCertBase64(String certBase64) {
		this.certBase64 = certBase64;
	}
}
