/*
 * UI callbacks Product uses during a purchase: a busy indicator, a refresh after success, and
 * error display by string resource id.
 */
package valnorel;

public interface ProductView {
    void setBusy(boolean busy);

    void update();

    void showError(int strId);
}
