/*
 * Download outcomes: two success values and eight failure values.
 */
package valnorel;

public enum DownloadResult {
	SUCCESS,
	SUCCESS_UNPARSABLE,
	FAILED_DECRYPT,
	FAILED,
	FAILED_DEADLINE,
	FAILED_CHECKSUM,
	FAILED_ID,
	FAILED_CACHE,
	FAILED_HTTP,
	FAILED_CURL;
}
