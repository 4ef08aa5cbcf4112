package com.ca.pdf;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * This interface is implemented for classes that need to provide a MessageDigest instance
 * for a given hash algorithm.
 *
 */

public interface ExternalDigest {
    /**
     * Returns a MessageDigest for the specified algorithm.
     * @param hashAlgorithm Hash algorithm name: sha-1, 2.16.840.1.101.3.4.2.1, SHA-256, etc.
     * 								Depending on the underlying implementation, this parameter may take many formats.
     * @return MessageDigest
     */
    MessageDigest getMessageDigest(String hashAlgorithm) throws GeneralSecurityException;
}
