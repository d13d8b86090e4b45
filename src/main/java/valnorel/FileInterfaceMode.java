package valnorel;

/**
 * File interface modes.
 */
public enum FileInterfaceMode {
	/**
	 * Declaration order fixes ordinal(), from 0 for FILEINT_API to 3 for FILEINT_DIRECT.
	 */
	FILEINT_API,
	FILEINT_CBK_POLLEVENT,
	FILEINT_CBK_VOLATILE,
	FILEINT_DIRECT;
}
