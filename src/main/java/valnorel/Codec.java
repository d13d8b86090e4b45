/*
 * A plain codec record whose natural order is its order field.
 */
package valnorel;

public class Codec implements Comparable {

    public boolean enabled;
    public int order;
    public boolean active;
    public int payloadType;
    public String name;
    public String encoding;
    public String mimeType;
    public int accountId;
    public int id;

    @Override
    public int compareTo(Object o) {
        return compareByOrder((Codec) o);
    }

    /**
     * 按顺序比较编解码器
     *
     * @param c 编解码
     * @return 结果
     */
    public int compareByOrder(Codec c) {
        // Uses comparisons rather than subtraction, so extreme order values cannot overflow; order
        // 3 against 7 gives -1, and equal orders give 0.
        if (this.order > c.order) {
            return 1;
        } else if (this.order < c.order) {
            return -1;
        }

        return 0;
    }

}
