/*
 * Generic type restricted to enums that implement EnumTag; it has no members.
 */
package valnorel;

public class EnumTagContainer<V extends Enum<V> & EnumTag> {
}
