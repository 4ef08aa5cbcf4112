/*
 * Signs XML in two calls: getSecondHashAsBase64 computes the hash to be signed externally through
 * DsigSignature.HashFile, and sign(hashValue, externalSignature) packages the result through
 * DsigSignature.PackageFile. init must come first; it accepts only an XmlParameter and copies that
 * parameter's hash algorithm, when set, into the inherited HASH_ALGORITHM. The raw hash is kept so
 * that checkHashSignature can verify the external signature against it and the certificate.
 * getFistHashAsBase64 returns null, and the one-argument sign throws
 * UnsupportedOperationException.
 */
package com.ca.xml;

import com.ca.signer.BaseHashSigner;
import com.ca.signer.HashSignerException;
import com.ca.signer.IHashSginer;
import com.ca.signer.SignatureParameter;
import com.ca.utils.Base64;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of signing XML document. 
 *
 */
public class XmlHashSigner extends BaseHashSigner implements IHashSginer {
	
	private XmlParameter xmlParam;

	/**
	 * Null until getSecondHashAsBase64 succeeds; checkHashSignature reads it, so that method must
	 * run afterwards on the same instance.
	 */
	private byte[] secondHash;

    @Override
    public void init(SignatureParameter param) throws HashSignerException {
        if (!(param instanceof XmlParameter)) {
            throw new HashSignerException("param must be XmlParameter instance");
        }
        setXmlParam((XmlParameter) param);
        if (xmlParam.getHashAlgorithm() != null) {
            HASH_ALGORITHM = xmlParam.getHashAlgorithm();
        }
    }
	
    @Override
	public String getSecondHashAsBase64() throws HashSignerException {
        byte[] hash = DsigSignature.HashFile(xmlParam.getUnsignData(),
        		xmlParam.getCertBase64(), xmlParam.getTagSigning(), xmlParam.getReferenceId(), 
        		xmlParam.getSignatureId(), xmlParam.getTagSaveSignature(),
        		xmlParam.getSigningTime(), HASH_ALGORITHM);
        // A null from HashFile becomes a checked exception before secondHash is overwritten, so an
        // earlier hash survives a failed call.
        if (hash == null) {
            throw new HashSignerException("Calculate hash failed");
        }
        secondHash = hash;
        return Base64.getEncoder().encodeToString(hash);
	}

	@Override
	public String getFistHashAsBase64() throws HashSignerException {
		return null;
	}

	@Override
	public boolean checkHashSignature(String signedHashBase64) throws HashSignerException {
        return checkHashSignature(secondHash, getCertificate(xmlParam.getCertBase64()), signedHashBase64);
	}

	@Override
	public byte[] sign(String externalSignature) {
		throw new UnsupportedOperationException();	
	}
	
	@Override
	public byte[] sign(String hashValue, String externalSignature) throws HashSignerException {
		return DsigSignature.PackageFile(hashValue, externalSignature);	
	}

	public XmlParameter getXmlParam() {
		return xmlParam;
	}
	public void setXmlParam(XmlParameter xmlParam) {
		this.xmlParam = xmlParam;
	}
	
    /**
     * XPATH returns the first node matched by refereceUri, or null when nothing matches or the
     * expression does not compile. ID strips a leading "#", so "#data" looks up "data", and DOM
     * getElementById only matches attributes typed as IDs. DOCUMENT and any other type return the
     * whole document.
     */
    private Node getReferenceNode(Document doc) {
        // Check for a same-document reference
        switch (getXmlParam().getRefType()) {
            case XPATH:
                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                XPathExpression xpathExpr;
                try {
                    xpathExpr = xpath.compile(getXmlParam().getRefereceUri());

                    NodeList nl = (NodeList) xpathExpr.evaluate(doc, XPathConstants.NODESET);

                    if (nl != null && nl.getLength() > 0) {
                        return nl.item(0);
                    }
                } catch (XPathExpressionException e) {
                    e.printStackTrace();
                }
                return null;
            case ID:
                String refTag = getXmlParam().getRefereceUri();
                if (refTag.startsWith("#")) {
                    refTag = refTag.substring(1);
                }
                return doc.getElementById(refTag);
            default:
                return doc;
        }
    }
}
