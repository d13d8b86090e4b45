/*
 * Eight contact query columns, without normalized_number, for older API levels.
 */
package valnorel;

interface LegacyContactProjection {
    String[] columns = { "_id", "display_name", "type", "label", "number", "photo_id", "lookup", "photo_uri" };
}
