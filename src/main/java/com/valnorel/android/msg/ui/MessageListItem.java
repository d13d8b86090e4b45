package com.valnorel.android.msg.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.voxsun.www.R;

import java.util.regex.Matcher;

import valnorel.ConversationMessageItem;

/**
 * One row of a conversation's message list (the root of the message_list_item_recv and
 * message_list_item_send layouts): the text, with links and the searched words in bold, and
 * below it the time, or for an outgoing message its sending state.
 */
public class MessageListItem extends LinearLayout {
    /**
     * Sent to the list's handler when a message is clicked; obj is the message.
     */
    public static final int MSG_LIST_DETAILS = 1;

    private ConversationMessageItem messageItem;
    private Handler handler;
    private TextView bodyView;
    private TextView dateView;
    private View deliveredIndicator;

    public MessageListItem(Context context) {
        super(context);
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bodyView = (TextView) findViewById(R.id.text_view);
        dateView = (TextView) findViewById(R.id.date_view);
        deliveredIndicator = findViewById(R.id.delivered_indicator);
    }

    public void bind(ConversationMessageItem item, boolean showDetails, int position) {
        messageItem = item;

        CharSequence body = item.getSnippet();
        if (body == null) {
            body = formatBody(item);
            item.setSnippet(body);
        }
        bodyView.setText(body);

        String state;
        if (item.isFailed()) {
            state = getContext().getString(R.string.message_send_failed_title);
        } else if (item.isPendingSend()) {
            state = getContext().getString(R.string.sending_message);
        } else {
            state = item.dateText;
        }
        if (showDetails && !item.isOutgoing() && item.contactName != null) {
            state = item.contactName + " \u2022 " + state;
        }
        dateView.setText(state);

        if (deliveredIndicator != null) {
            boolean delivered = item.box == 2 && item.status == ConversationMessageItem.MessageStatus.RECEIVED;
            deliveredIndicator.setVisibility(delivered ? View.VISIBLE : View.GONE);
        }
    }

    public void unbind() {
        messageItem = null;
        handler = null;
    }

    public void setMsgListItemHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Asks the list's owner to show the message's details.
     */
    public void onMessageClick() {
        if (messageItem != null && handler != null) {
            Message msg = Message.obtain(handler, MSG_LIST_DETAILS, messageItem);
            msg.sendToTarget();
        }
    }

    /**
     * The body with its links, the searched pattern in bold, and in italics while it is being
     * sent.
     */
    private CharSequence formatBody(ConversationMessageItem item) {
        SpannableStringBuilder text = new SpannableStringBuilder(item.body == null ? "" : item.body);
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        if (item.pattern != null) {
            Matcher matcher = item.pattern.matcher(text.toString());
            while (matcher.find()) {
                text.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (item.isPendingSend()) {
            text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
