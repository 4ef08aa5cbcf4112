/*
 * Hash algorithms that a signer can be told to use.
 */
package com.ca.utils;

/**
 * Hash algorithm.
 *
 */
public enum MessageDigestAlgorithm {
	SHA1,
	SHA256,
	SHA384,
	SHA512
}
