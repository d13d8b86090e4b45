/*
 * Turns off security for the call through VoipContext. A non-numeric id makes parseInt throw
 * NumberFormatException, which is not caught, while ServiceException is logged.
 */
package valnorel;

public class DisableSecureCallAction extends CallAction {

    public DisableSecureCallAction(Call call) {
        super(call);
    }

    @Override
    protected void execute() {
        try {
            VoipContext.getInstance().setCallSecure(Integer.parseInt(call.getId()), false);
        } catch (ServiceException exception) {
            AppUtils.logException("SecurityCheckDialogCreator", exception);
        }
    }
}
