/*
 * Digest algorithm choices, followed by count and unknown entries.
 */
package valnorel;

public enum DigestAlgorithm {
	DIGEST_MD5,
	DIGEST_SHA1,
	DIGEST_RMD160,
	DIGEST_SHA250,
	DIGEST_COUNT,
	DIGEST_UNKNOWN;
}
