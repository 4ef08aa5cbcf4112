/*
 * Validates the common parameters and returns a signer for the document type, already initialised.
 * Checks run in order: param present, unsignData present, and certBase64 decodable; only then is
 * PDF or XML mapped to a signer, and any other type is rejected.
 */
package com.ca.signer;

import com.ca.pdf.PdfHashSigner;
import com.ca.xml.XmlHashSigner;
import com.lowagie.text.pdf.codec.Base64;

public class HashSignerFactory {
	public static IHashSginer genenrateSigner(DocumentType type, SignatureParameter param) throws HashSignerException
	{
		if(param == null) throw new HashSignerException("param is required");
		
		if(param.getUnsignData() == null) throw new HashSignerException("unsigndata property in param must be not null.");
		
		try {
			Base64.decode(param.getCertBase64());
		} catch(Exception e)
		{
			throw new HashSignerException("certBase64 property in param is not in base64 format.");
		}
		
		IHashSginer iSigner = null;
		switch(type)
		{
			case PDF:
				iSigner = new PdfHashSigner();
				break;
			case XML:
				iSigner = new XmlHashSigner();
				break;
			default:
				throw new HashSignerException("document type " + type + " is not supported");
		}
		
		// init can still throw; for example, XmlHashSigner rejects a param that is not an
		// XmlParameter.
		iSigner.init(param);		
		
		return iSigner;
	}
}
