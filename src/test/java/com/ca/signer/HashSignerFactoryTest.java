/*
 * Checks that the factory refuses to build an XML signer from a null parameter object, null data,
 * a null certificate or a certificate string that does not parse. It also checks that the OFFICE
 * type is refused given the same input.
 */
package com.ca.signer;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HashSignerFactoryTest {

	@Test
	void refusesIncompleteParameters() {
		byte[] xml = "<a/>".getBytes();
		assertThrows(HashSignerException.class, () -> HashSignerFactory.genenrateSigner(DocumentType.XML, null));
		assertThrows(HashSignerException.class, () -> HashSignerFactory.genenrateSigner(DocumentType.XML, new SignatureParameter(null, "AAAA")));
		assertThrows(HashSignerException.class, () -> HashSignerFactory.genenrateSigner(DocumentType.XML, new SignatureParameter(xml, null)));
		// The data here is well-formed XML, so only the certificate string can cause the refusal.
		assertThrows(HashSignerException.class, () -> HashSignerFactory.genenrateSigner(DocumentType.XML, new SignatureParameter(xml, "AAAA")));
		assertThrows(HashSignerException.class, () -> HashSignerFactory.genenrateSigner(DocumentType.OFFICE, new SignatureParameter(xml, "AAAA")));
	}
}
