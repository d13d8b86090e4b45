/*
 * Lets the user decide what to do about an HTTPS certificate error for a URL. The dialog cannot be
 * cancelled. Its own layout has a More toggle that shows the trimmed error text, plus Proceed and
 * Back buttons. Proceed and Back both record the choice in an SslCertData for the URL's domain,
 * queue a new HttpsRequest with the stored listeners on the billing component, save the record,
 * and close. Errors that mention SSLProtocolException go to the SSL queue and mark the record as
 * an error; other errors go to the timeout queue.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.net.URISyntaxException;

public class HttpsCertAcceptDialog extends BaseDialogFragment implements View.OnClickListener{
    private AccountDatabase registry = AccountDatabase.getInstance();
    /**
     * Created with the dialog and filled in by the click handler before it is saved.
     */
    private SslCertData sslCertData = new SslCertData();

    private Response.Listener acceptListener;
    private Response.ErrorListener rejectListener;
    private String error;
    private String url;
    private Class activityClass;

    public HttpsCertAcceptDialog(
            Context context,
            String url, Class activityClass, Response.Listener acceptListener,
            Response.ErrorListener rejectListener,
            String error) {
        this.url = url;
        this.activityClass = activityClass;
        this.acceptListener = acceptListener;
        this.rejectListener = rejectListener;
        this.error = error;

        setCancelable(false);
        setLayoutResource(R.layout.https_cert_accept_dialog);
        builder().setMessage(context.getString(R.string.https_error_message));

        try {
            sslCertData.setDomainName(UrlUtils.getDomainName(url));
        } catch (URISyntaxException e) {
            sslCertData.setDomainName("");
        }
    }

    @Override
    public void onViewCreated(View view) {
        View more = view.findViewById(R.id.moreButton);
        View back = view.findViewById(R.id.backButton);
        View proceed = view.findViewById(R.id.proceedButton);
        more.setOnClickListener(this);
        back.setOnClickListener(this);
        proceed.setOnClickListener(this);

        TextView moreText = (TextView) view.findViewById(R.id.moreText);
        // Removes everything up to and including the first colon. For example,
        // "javax.net.ssl.SSLHandshakeException: java.security.cert.CertPathValidatorException:
        // Trust anchor not found" loses its first class name. With no colon, indexOf gives -1, the
        // substring is empty, and the text is left unchanged.
        String errorMessage = error.replace(error.substring(0, error.indexOf(':') + 1), "").trim();

        String specificError = "java.security.cert.CertPathValidatorException:";
        // Continuing the example, this removes the validator class name and leaves " Trust anchor
        // not found".
        errorMessage = errorMessage.replace(specificError, "");

        moreText.setText(errorMessage);

        // The details stay hidden until More is tapped.
        moreText.setVisibility(View.GONE);
        view.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        Activity activity = ActivityLookup.findActivity(view.getContext());
        switch (view.getId()){
            case R.id.moreButton:
                // The text view is found from the root view because it is not a child of the
                // clicked button.
                boolean isTextVisible = ((TextView)view.getRootView().findViewById(R.id.moreText))
                        .getVisibility() == View.VISIBLE;
                if (!isTextVisible){
                    ((TextView)view.getRootView().findViewById(R.id.moreText))
                            .setVisibility(View.VISIBLE);
                }else{
                    ((TextView)view.getRootView().findViewById(R.id.moreText))
                            .setVisibility(View.GONE);
                }
            break;
            case R.id.proceedButton:
                sslCertData.setAccepted(true);
                // The error text picks the queue: SSLProtocolException takes the SSL path and sets
                // the error flag.
                if(error.contains("SSLProtocolException")){
                    sslCertData.setError(true);
                    acceptCertificateAndRetry();
                }else{
                    acceptCertificate();
                }
                save();
                dismiss(activity.getFragmentManager());
                break;
            case R.id.backButton:
                // Back records a refusal but queues the request the same way Proceed does.
                sslCertData.setAccepted(false);
                if(error.contains("SSLProtocolException")){
                    sslCertData.setError(true);
                    acceptCertificateAndRetry();
                }else{
                    acceptCertificate();
                }
                save();
                dismiss(activity.getFragmentManager());
                break;
        }

    }

    /**
     * Builds the request from the stored URL, activity class and listeners, and queues it with
     * addTimeoutRequest.
     */
    private void acceptCertificate(){
        HttpsRequest request =
                new HttpsRequest(
                        url,
                        activityClass,
                        acceptListener,
                        rejectListener);
        ValnorelApp.getInstance().billing.addTimeoutRequest(request);
    }

    /**
     * Same request as acceptCertificate, but queued with addSslRequest.
     */
    private void acceptCertificateAndRetry(){
        HttpsRequest request =
                new HttpsRequest(
                        url,
                        activityClass,
                        acceptListener,
                        rejectListener);
        ValnorelApp.getInstance().billing.addSslRequest(request);
    }

    private void save() {
        // Called after the request is queued, so the record holds the final accepted and error
        // flags.
        registry.insertSslCertData(sslCertData);
    }
}
