/*
 * Plain mutable holder for one row's cookie, name, position, number and result callback.
 */
package valnorel;

final class CallLogRow {
    public Object cookie;
    public String name;
    public int position;
    public String number;
    public ResultCallback entry;
}
