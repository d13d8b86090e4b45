/*
 * Turns on security for the call through VoipContext. A non-numeric id makes parseInt throw
 * NumberFormatException, which is not caught, while ServiceException is logged.
 */
package valnorel;

public class EnableSecureCallAction extends CallAction {

    public EnableSecureCallAction(Call call) {
        super(call);
    }

    @Override
    protected void execute() {
        try {
            VoipContext.getInstance().setCallSecure(Integer.parseInt(call.getId()), true);
        } catch (ServiceException exception) {
            AppUtils.logException("SecurityCheckDialogCreator", exception);
        }
    }
}
