/*
 * Holds a name, label, uri and byte count, bound to its owning ContactQueryHandler.
 */
package valnorel;

class StatisticEntry {

    public String name;
    public String label;
    public String uri;
    public long bytes;

    final ContactQueryHandler owner;

    StatisticEntry(final ContactQueryHandler owner) {
        this.owner = owner;
    }
}
