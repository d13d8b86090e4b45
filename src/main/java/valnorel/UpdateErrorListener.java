package valnorel;

/**
 * Errors from the update check are ignored and no dialog is shown.
 */
final class UpdateErrorListener implements RequestCallbacks.ErrorCallback
{

    @Override
    public void onError(RequestException exception)
    {
    }
}
