/*
 * Shows the in-call screen's call card, which CallCardPresenter fills in through the CallCardView
 * methods below. The presenter comes from createPresenter, is given this fragment through
 * getCallbacks, and in onActivityCreated gets the activity and CallManager's best call. From then
 * on it pushes the primary call, secondary call, state, duration and icon updates into the views
 * found in onCreateView. Every update method first checks its view for null, so calls made before
 * the layout exists are dropped. Animations started through animate() are counted in
 * animationsRunning; isCardBusy reads that count, and the end of the last animation calls
 * InCallPresenter.refreshUi.
 */
package valnorel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.voxsun.www.R;

/**
 * The call card of the in-call screen: the primary call's party, photo, state and duration, the
 * held (secondary) call, the security and network-quality icons, the end-call button and the
 * container that holds the answer pad or the dialpad. Tapping the secondary call swaps the two
 * calls. While the card animates it reports itself busy, and InCallPresenter replays the call
 * list update it put off once the animation ends.
 */
public class CallCardFragment
        extends BaseCallFragment<CallCardPresenter, CallCardPresenter.CallCardView>
        implements CallCardPresenter.CallCardView {

    /**
     * All view fields stay null until onCreateView has run, which is why each method below guards
     * on the view it touches.
     */
    private View callInfo;
    private View primaryCallInfo;
    private TextView nameView;
    private TextView numberView;
    private TextView labelView;
    private TextView sipCallerIdView;
    private TextView accountView;
    private TextView stateView;
    private TextView elapsedTimeView;
    private ImageView photoView;
    private View recordingIcon;
    private ImageView securityIcon;
    private ImageView qualityIcon;
    private View conferenceHeldBanner;
    private View secondaryCallInfo;
    private TextView secondaryNameView;
    private TextView secondaryLabelView;
    private View secondaryVideoIcon;
    private View heldCallsButton;
    private View manageConferenceButton;
    private View endCallButton;

    /**
     * The show flag from the last updateSecondaryInfo call, kept so that setSecondaryVisible(true)
     * cannot reveal a secondary row the presenter said to hide. It is stored even when the views
     * do not exist yet.
     */
    private boolean secondaryShown;
    /**
     * Animations started by animate() that have not yet ended or been cancelled.
     */
    private int animationsRunning = 0;

    @Override
    public CallCardPresenter createPresenter() {
        return new CallCardPresenter();
    }

    @Override
    public CallCardPresenter.CallCardView getCallbacks() {
        // The fragment itself is the view the presenter drives.
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_card_fragment, container, false);
        callInfo = view.findViewById(R.id.call_card_info);
        primaryCallInfo = view.findViewById(R.id.primary_call_info);
        nameView = (TextView) view.findViewById(R.id.call_card_name);
        numberView = (TextView) view.findViewById(R.id.call_card_number);
        labelView = (TextView) view.findViewById(R.id.call_card_label);
        sipCallerIdView = (TextView) view.findViewById(R.id.call_card_sip_caller_id);
        accountView = (TextView) view.findViewById(R.id.call_card_account);
        stateView = (TextView) view.findViewById(R.id.call_card_state);
        elapsedTimeView = (TextView) view.findViewById(R.id.call_card_elapsed_time);
        photoView = (ImageView) view.findViewById(R.id.call_card_photo);
        recordingIcon = view.findViewById(R.id.call_card_recording_icon);
        securityIcon = (ImageView) view.findViewById(R.id.call_card_security_icon);
        qualityIcon = (ImageView) view.findViewById(R.id.call_card_quality_icon);
        conferenceHeldBanner = view.findViewById(R.id.call_card_conference_held);
        secondaryCallInfo = view.findViewById(R.id.secondary_call_info);
        secondaryNameView = (TextView) view.findViewById(R.id.secondary_call_name);
        secondaryLabelView = (TextView) view.findViewById(R.id.secondary_call_label);
        secondaryVideoIcon = view.findViewById(R.id.secondary_call_video_icon);
        heldCallsButton = view.findViewById(R.id.held_calls_button);
        manageConferenceButton = view.findViewById(R.id.manage_conference_button);
        endCallButton = view.findViewById(R.id.end_call_button);

        secondaryCallInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swap();
            }
        });
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().answerPrimaryCall();
            }
        });
        heldCallsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InCallPresenter.getInstance().setAnswerScreenVisible(true);
            }
        });
        manageConferenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InCallPresenter.getInstance().setDialpadVisible(true);
            }
        });
        return view;
    }

    /**
     * The presenter gets its view in the base class; here it is told the activity and the call to
     * show first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActivity is available here because the activity's own creation has finished.
        getPresenter().setUp(getActivity(), CallManager.getInstance().getBestCall());
    }

    /**
     * Puts the primary call on hold and takes the secondary one off hold.
     */
    public void swap() {
        getPresenter().swap();
    }

    /**
     * True while the card animates; call list updates wait until it is done.
     */
    public boolean isCardBusy() {
        return animationsRunning > 0;
    }

    /**
     * Brings the card in after the outgoing-call reveal: the call info fades and slides into
     * place.
     */
    public void refresh() {
        View view = getView();
        // With no layout there is nothing to animate, so the refresh that the animation's end
        // would trigger runs at once instead.
        if (view == null || callInfo == null) {
            InCallPresenter.getInstance().refreshUi();
            return;
        }
        callInfo.setAlpha(0f);
        // The card starts a quarter of its height above its place, for example at -50 px for a 200
        // px card, then slides to 0 while fading from 0 to 1. If the card has not been laid out
        // yet, its height is 0 and it only fades.
        callInfo.setTranslationY(-callInfo.getHeight() / 4f);
        animate(callInfo.animate().alpha(1f).translationY(0f));
    }

    /**
     * Makes room for the dialpad, which covers the photo, and gives it back when the dialpad
     * hides.
     */
    public void onDialpadVisibilityChange(boolean visible) {
        if (photoView == null) {
            return;
        }
        // The photo fades to 0 while the dialpad shows and back to 1 when it hides. This fade also
        // counts as busy time.
        animate(photoView.animate().alpha(visible ? 0f : 1f));
    }

    @Override
    public void updatePrimaryInfo(String callerNumber, String name, boolean nameIsNumber,
                                  String label, Drawable photo, boolean isRecording,
                                  String sipCallerId) {
        if (nameView == null) {
            return;
        }
        nameView.setText(name);
        // A number read as the name must keep its digit order in right-to-left layouts.
        nameView.setTextDirection(nameIsNumber ? View.TEXT_DIRECTION_LTR
                : View.TEXT_DIRECTION_INHERIT);
        setTextOrHide(numberView, callerNumber);
        setTextOrHide(labelView, label);
        // The SIP caller id appears only when it adds something. If it is empty, or equal to the
        // name or the number (name "alice", SIP id "alice"), it is passed as null and hidden.
        boolean showSipId = !TextUtils.isEmpty(sipCallerId) && !TextUtils.equals(sipCallerId, name)
                && !TextUtils.equals(sipCallerId, callerNumber);
        setTextOrHide(sipCallerIdView, showSipId ? sipCallerId : null);
        // With no photo, a letter tile from the name is used. If no activity is attached,
        // createPlaceholder returns null and setPrimaryAvatar keeps the current image.
        setPrimaryAvatar(photo != null ? photo : createPlaceholder(name));
        setRecordingVisible(isRecording);
    }

    @Override
    public void updateDuration(boolean hasDuration, long duration) {
        if (elapsedTimeView == null) {
            return;
        }
        if (hasDuration) {
            // The duration is in milliseconds. Negative values count as 0 and the result is cut to
            // whole seconds: 75000 gives 75, shown as 01:15.
            elapsedTimeView.setText(DateUtils.formatElapsedTime(Math.max(duration, 0L) / 1000L));
            elapsedTimeView.setVisibility(View.VISIBLE);
        } else {
            elapsedTimeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateSecondaryInfo(boolean show, String name, boolean nameIsNumber, String label,
                                    boolean isConference, boolean isVideoCall,
                                    String sipCallerId) {
        // Stored before the null check so setSecondaryVisible sees the latest request even if the
        // views come later.
        secondaryShown = show;
        if (secondaryCallInfo == null) {
            return;
        }
        if (show) {
            // An empty name falls back to the SIP caller id.
            secondaryNameView.setText(!TextUtils.isEmpty(name) ? name : sipCallerId);
            secondaryNameView.setTextDirection(nameIsNumber ? View.TEXT_DIRECTION_LTR
                    : View.TEXT_DIRECTION_INHERIT);
            String heldText = getString(R.string.card_title_on_hold);
            // A label is joined to the held text with a bullet, as in "Mobile • On hold". A
            // conference, or an empty label, shows the held text alone.
            secondaryLabelView.setText(TextUtils.isEmpty(label) || isConference
                    ? heldText : label + " \u2022 " + heldText);
            secondaryVideoIcon.setVisibility(isVideoCall ? View.VISIBLE : View.GONE);
        }
        // Set outside the if so that show false hides the row without touching its texts.
        secondaryCallInfo.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The state line: what is happening to the primary call (dialing, ringing, on hold, ended
     * with its cause...), a pending video request, or the progress of its transfer. The end-call
     * button shows only while the call can be hung up.
     */
    @Override
    public void updateCallState(int state, boolean isMuted, boolean isOnHold, int callState,
                                ErrorInfo errorInfo, String accountName, boolean isVideoCall,
                                boolean isConference, boolean hasVideoSession,
                                CallSession videoSession) {
        if (stateView == null) {
            return;
        }
        CharSequence text = getStateText(state, isOnHold, isVideoCall, isConference, errorInfo);
        // A callState of 3 replaces the state text with the requesting-video string. Otherwise, a
        // transfer's progress replaces it, but only when getTransferText returns non-null.
        if (callState == 3) {
            text = getString(R.string.notification_requesting_video_call);
        } else if (hasVideoSession && videoSession != null) {
            CharSequence transferText = getTransferText(videoSession);
            if (transferText != null) {
                text = transferText;
            }
        }
        setTextOrHide(stateView, text);
        setTextOrHide(accountView, accountName);
        // These are the states that getStateText maps to the dialing, ringing and active-call
        // texts. Incoming (3, 4), hanging up (7), ended (8) and unknown states hide the button.
        boolean canHangUp = state == 2 || state == 5 || state == 6 || state == 9 || state == 10;
        endCallButton.setVisibility(canHangUp ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setRecordingVisible(boolean isVisible) {
        if (recordingIcon != null) {
            recordingIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setPrimaryAvatar(Drawable avatar) {
        if (photoView != null && avatar != null) {
            photoView.setImageDrawable(avatar);
        }
    }

    @Override
    public void setSecondaryVisible(boolean isVisible) {
        if (secondaryCallInfo != null) {
            secondaryCallInfo.setVisibility(isVisible && secondaryShown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setShowHeldCalls(boolean show) {
        if (heldCallsButton != null) {
            heldCallsButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setConferenceHeld(boolean show) {
        if (conferenceHeldBanner != null) {
            conferenceHeldBanner.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setConferenceListVisible(boolean isVisible) {
        if (manageConferenceButton != null) {
            manageConferenceButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A conference has no number or label of its own to show.
     */
    @Override
    public void setPrimaryIsConference(boolean isConference) {
        if (numberView != null && isConference) {
            numberView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSecurityIcon(Drawable drawable) {
        setIconOrHide(securityIcon, drawable);
    }

    @Override
    public void setAudioRouteIcon(Drawable drawable) {
        setIconOrHide(qualityIcon, drawable);
    }

    @Override
    public void setPrimaryVisible(boolean isVisible) {
        if (primaryCallInfo != null) {
            primaryCallInfo.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setCallInfoVisible(boolean isVisible, boolean animate) {
        if (callInfo == null) {
            return;
        }
        // These fades do not go through animate(), so they never mark the card busy.
        callInfo.animate().cancel();
        if (!animate) {
            callInfo.setAlpha(1f);
            callInfo.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else if (isVisible) {
            // Alpha is reset only when the card is hidden, so a visible card that is partly faded
            // continues from its current alpha instead of flashing.
            if (callInfo.getVisibility() != View.VISIBLE) {
                callInfo.setAlpha(0f);
                callInfo.setVisibility(View.VISIBLE);
            }
            // A ViewPropertyAnimator keeps its listener across animations. Without clearing it,
            // the hide listener from an earlier fade-out would run at the end of this fade-in and
            // hide the card.
            callInfo.animate().alpha(1f).setListener(null);
        } else {
            callInfo.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    callInfo.setVisibility(View.GONE);
                    // The view is left opaque and gone, so a later show that is not animated
                    // appears at full alpha.
                    callInfo.setAlpha(1f);
                }
            });
        }
    }

    @Override
    public void announceCallStateChange() {
        View view = getView();
        if (view != null && stateView != null && nameView != null) {
            // Spoken as the state text followed by the name, for example "On hold" and then the
            // caller's name.
            view.announceForAccessibility(stateView.getText() + " " + nameView.getText());
        }
    }

    private CharSequence getStateText(int state, boolean isOnHold, boolean isVideoCall,
                                      boolean isConference, ErrorInfo errorInfo) {
        switch (state) {
            case 3:
            case 4:
                return getString(R.string.card_title_incoming_call);
            case 5:
                return getString(R.string.card_title_dialing);
            case 10:
                return getString(R.string.card_title_ringing);
            case 7:
                return getString(R.string.card_title_hanging_up);
            case 8:
                // An ended call shows the error's own description when there is one, and the
                // generic call-ended text otherwise.
                if (errorInfo != null && !TextUtils.isEmpty(errorInfo.getDescription())) {
                    return errorInfo.getDescription();
                }
                return getString(R.string.card_title_call_ended);
            case 2:
            case 6:
            case 9:
                if (isOnHold) {
                    return getString(R.string.card_title_on_hold);
                }
                // State 9 always reads as a conference unless it is on hold. States 2 and 6 read
                // as a conference only when isConference is set.
                if (isConference || state == 9) {
                    return getString(R.string.card_title_conf_call);
                }
                // An active audio call that is not a conference gets null, which setTextOrHide
                // turns into a hidden state line.
                return isVideoCall ? getString(R.string.card_title_video_call) : null;
            default:
                return null;
        }
    }

    /**
     * The transfer's progress, or null while none is under way.
     */
    private CharSequence getTransferText(CallSession session) {
        switch (session.getState()) {
            case CallSession.STATE_PENDING:
                return getString(R.string.transfer_state_pending);
            case CallSession.STATE_CONNECTED:
                return getString(R.string.transfer_state_connected,
                        session.getResultNumber() != null ? session.getResultNumber() : "");
            case CallSession.STATE_ERROR:
                // On error the session's cause is shown as it is.
                return session.getCause();
            case CallSession.STATE_COMPLETED:
                return getString(R.string.transfer_state_completed);
            case CallSession.STATE_REJECTED:
                return getString(R.string.transfer_state_rejected);
            default:
                return null;
        }
    }

    private Drawable createPlaceholder(String name) {
        Context context = getActivity();
        if (context == null) {
            return null;
        }
        LetterTileDrawable tile = new LetterTileDrawable(context);
        // The name serves as both display text and key, so the same name always gives the same
        // tile.
        tile.setDisplayData(name, name);
        tile.setContactType(ViewConfig.TYPE_PERSON);
        tile.setCircular(true);
        return tile;
    }

    /**
     * Runs a view animation and counts it as busy time; when the last one ends, InCallPresenter
     * replays a call list update it held back.
     */
    private void animate(ViewPropertyAnimator animator) {
        // The count goes up before the animation starts, so isCardBusy is true right away.
        animationsRunning++;
        animator.setListener(new AnimatorListenerAdapter() {
            // Guards against counting the same animation twice when both the cancel and end
            // callbacks arrive for it.
            private boolean done = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            private void finish() {
                if (done) {
                    return;
                }
                done = true;
                // The count is clamped at 0, so it never goes negative.
                animationsRunning = Math.max(0, animationsRunning - 1);
                if (animationsRunning == 0) {
                    // Only the last running animation triggers the refresh, so call list updates
                    // held back during overlapping animations replay once.
                    InCallPresenter.getInstance().refreshUi();
                }
            }
        }).start();
    }

    private static void setTextOrHide(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        // Null or empty text hides the view, so an empty label takes no space.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static void setIconOrHide(ImageView view, Drawable drawable) {
        if (view == null) {
            return;
        }
        view.setImageDrawable(drawable);
        // A null drawable clears the icon and hides its view.
        view.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
    }
}
