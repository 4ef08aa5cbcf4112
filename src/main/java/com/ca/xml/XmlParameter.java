package com.ca.xml;

import com.ca.signer.SignatureParameter;

/**
 * Represent input parameter of XML document file.
 *
 */
public class XmlParameter extends SignatureParameter {

	/**
	 * XPATH: use xpath to identify reference element
	 * ID: use value attribute of Id to identify reference element
	 * DOCUMENT: just the whole document or Transform type is detached then the reference is the whole document.
	 */
	public static enum ReferenceType
	{
		DOCUMENT,
		XPATH,
		ID
	}
	
	private ReferenceType refType;
	
	private String refereceUri;

    /**
     * If use Tranform type is Enveloped the tagSigning, referenceId, signatureId, tagSaveSignature and signingTime
     * is apply.
     * If the Transform type is enveloping then tagSigning, tagSaveSignature is not apply.
     * If the Transform type is detached then tagSigning, tagSaveSignature is not applied.
     */
    public static enum TranformType {
        ENVELOPED,
        ENVELOPING,
        DETACHED
    }

    private TranformType tranformType;

    /*
     * The tag path of xml need to be signing ex: QC\Package
     */
    private String tagSigning;

    /*
     * The name of reference id attribute
     */
    private String referenceId;

    /*
     * The name of signature id attribute
     */
    private String signatureId;

    /*
     * The tag path of document to treat as a signature. packaging.
     */
    private String tagSaveSignature;
    
    private String signingTime;

    /*
     * hash algorithm to calculate first and second hash value in base64
     * @value SHA1, SHA256, SHA384, SHA512 only.
     */
    private String hashAlgorithm;

    public XmlParameter()
    {
    	refType = ReferenceType.DOCUMENT;
    	tranformType = TranformType.ENVELOPED;
    }
    
    public XmlParameter(byte[] unsignData, String certBase64)
    {
    	super(unsignData, certBase64);
    	refType = ReferenceType.DOCUMENT;
    	tranformType = TranformType.ENVELOPED;
    }
    public String getRefereceUri() {
		return refereceUri;
	}

	public void setRefereceUri(String refereceUri) {
		this.refereceUri = refereceUri;
	}
	
	public ReferenceType getRefType() {
		return refType;
	}

	public void setRefType(ReferenceType refType) {
		this.refType = refType;
	}

	public TranformType getTranformType() {
		return tranformType;
	}

	public void setTranformType(TranformType tranformType) {
		this.tranformType = tranformType;
	}

	public String getTagSigning() {
		return tagSigning;
	}

	public void setTagSigning(String tagSigning) {
		this.tagSigning = tagSigning;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	public String getSignatureId() {
		return signatureId;
	}

	public void setSignatureId(String signatureId) {
		this.signatureId = signatureId;
	}

	public String getTagSaveSignature() {
		return tagSaveSignature;
	}

	public void setTagSaveSignature(String tagSaveSignature) {
		this.tagSaveSignature = tagSaveSignature;
	}

	public String getSigningTime() {
		return signingTime;
	}
	public void setSigningTime(String signingTime) {
		this.signingTime = signingTime;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}
}
