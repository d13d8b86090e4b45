/*
 * Task that declines the call's video, connects the call through VoipContext, then runs a handler
 * chosen by the outcome.
 */
package valnorel;

import android.content.Context;

import com.valnorel.android.phone.ValnorelApp;

public class CallConnectAction extends CallAction
{

    public CallConnectAction(Call call)
    {
        super(call);
    }

    // The chosen handler is notified whether the connect succeeded or failed.
    @Override
    protected void execute()
    {
        try
        {
            // A failed decline is ignored, so the connect is tried either way.
            VoipContext.getInstance().declineVideo(Integer.parseInt(call.getId()));
        }
        catch(ServiceException serviceexception) { }
        CallStateHandler callhandler = null;
        try
        {
            VoipContext.getInstance().connectCall(Integer.valueOf(call.getId()));
            callhandler = new CallConnectHandler();
            int audioRoute = AudioRouteManager.getInstance().getAudioRoute();
            Context context = ValnorelApp.getContext();
            // On success the current audio route is read back and applied again for the connected
            // call.
            AudioRouteManager.getInstance().applyAudioState(context, audioRoute, false);
        }
        catch(ServiceException serviceexception1)
        {
            callhandler = new CallRejectHandler();
        }
        finally
        {
            // Any exception from connectCall other than ServiceException leaves the handler null,
            // so none runs.
            if(callhandler != null)
                callhandler.handle(CallManager.getInstance(), call);
        }
    }
}
