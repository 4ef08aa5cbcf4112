package com.ca.signer;

/**
 * 
 *To describe type of input document
 * XML: xml document
 * PDF: pdf document
 * OFFICE: office document
 */
public enum DocumentType {
	/**
	 * For xml document
	 */
	XML,
	/**
	 * For pdf document
	 */
	PDF,
	/**
	 * For Office document
	 */
	OFFICE
}
