/*
 * Chat session behavior choices: legacy, mixed or full.
 */
package valnorel;

public enum ChatSessionBehavior {
	E_CHATSESSIONBEHAVIOR_LEGACY,
	E_CHATSESSIONBEHAVIOR_MIXED,
	E_CHATSESSIONBEHAVIOR_FULL;
}
