/*
 * Direction of a file transfer: sending or receiving.
 */
package valnorel;

public enum FileDirection {
	FILEDIR_SEND,
	FILEDIR_RECEIVE;
}
