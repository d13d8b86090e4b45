package valnorel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.voxsun.www.R;
import com.valnorel.android.calllog.CallDetailActivity;
import com.valnorel.android.context.ActionBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs the actions of one call log row: call back, send a message, open the call details, and
 * create or extend a contact with the number. The row binds it to its current number and calls.
 */
class CallLogActionHandler implements View.OnClickListener {

    private final Activity activity;
    private String number;
    private Uri[] callUris = new Uri[0];

    CallLogActionHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets the number and the calls of the row the handler now serves.
     */
    void bind(String number, Uri[] callUris) {
        this.number = number;
        this.callUris = callUris;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.primary_action_button_id:
            case R.id.call_log_item_call_back_action_id:
                activity.sendBroadcast(ActionBroadcastReceiver.createCallIntent(activity, number,
                        "A Dial Event", "A Dial from Call Log"));
                break;
            case R.id.call_log_item_send_message_action_id:
                activity.sendBroadcast(ActionBroadcastReceiver.createSendMessageIntent(activity, number));
                break;
            case R.id.call_log_item_details_action_id:
                final Intent details = new Intent(activity, CallDetailActivity.class);
                details.putParcelableArrayListExtra("EXTRA_CALL_LOG_URIS", new ArrayList<>(Arrays.asList(callUris)));
                activity.startActivity(details);
                break;
            case R.id.create_new_contact_action:
                startContactEditor(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
                break;
            case R.id.add_to_existing_contact_action:
                final Intent addTo = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                addTo.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                startContactEditor(addTo);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the contacts app's editor with the number filled in, as a SIP address when it is one.
     */
    private void startContactEditor(Intent intent) {
        if (NumberUtils.isSipUri(number)) {
            final ContentValues sipAddress = new ContentValues();
            sipAddress.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
            sipAddress.put(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, number);
            final ArrayList<ContentValues> data = new ArrayList<>();
            data.add(sipAddress);
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        } else {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showAppToast(R.string.add_contact_not_available);
        }
    }
}
