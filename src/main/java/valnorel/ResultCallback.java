package valnorel;

/**
 * Receives the result of an operation.
 */
public interface ResultCallback {

    /**
     * Called when the operation is completed.
     *
     * @param status The result status
     * @param body The returned body
     * @param accountHolder The account the operation belongs to
     */
    public void onResult(int status, Object body, CallerInfo accountHolder);
}
