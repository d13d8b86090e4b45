/*
 * Declares an empty public class with no members.
 */
package valnorel;

public class Reserved {}
