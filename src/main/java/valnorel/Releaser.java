package valnorel;

/**
 * Frees what a finished asynchronous lookup still holds; called once its last answer is in.
 */
interface Releaser {
    void release();
}
