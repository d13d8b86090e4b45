package valnorel;

class ManagerCallback implements SnackbarManager.Callback {
    /**
     * Must be set before show or dismiss is called. Both pass it as the message object, and a null
     * would fail in showView or hideView.
     */
    BaseSnackbar snackbar;

    @Override
    public void show() {
        BaseSnackbar.HANDLER.sendMessage(BaseSnackbar.HANDLER.obtainMessage(0, snackbar));
    }

    @Override
    public void dismiss(int event) {
        // The event travels in arg1, which the handler passes on to hideView.
        BaseSnackbar.HANDLER.sendMessage(BaseSnackbar.HANDLER.obtainMessage(1, event, 0, snackbar));
    }
}
