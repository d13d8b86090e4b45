/*
 * Shows the in-call control buttons, turns their taps into CallButtonPresenter calls, and redraws
 * them when the presenter calls back through the PresenterView methods. The presenter first
 * records each button as shown or hidden with setButtonEnabled, then calls refreshButtons, which
 * keeps up to five on screen and moves the rest into a ListPopupWindow behind the overflow button.
 * The audio button reads the presenter's route bitmask and, when bluetooth is supported, opens a
 * PopupMenu of routes instead of acting directly. The statistics button opens a
 * NetworkStatisticsDialog that CallInfoUpdater fills from the current call's audio channel.
 * onCreateView must run before setEnabled, refreshButtons, updateButtonBackgrounds or the audio
 * updates, because they use the button fields without null checks.
 */
package com.valnorel.android.incallui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;

import com.voxsun.www.R;
import com.valnorel.android.util.MaterialColorMapUtils;

import java.util.ArrayList;
import java.util.List;

import valnorel.ChannelType;
import valnorel.AudioRouteManager;
import valnorel.BaseCallFragment;
import valnorel.Call;
import valnorel.ButtonStyler;
import valnorel.CallButtonPresenter;
import valnorel.InCallPresenter;
import valnorel.NetworkStatisticsDialog;
import valnorel.CallMenuAdapter;
import valnorel.CallPresenter;
import valnorel.NetworkStatisticsSecurityIconCache;
import valnorel.ThemeColorResolver;
import valnorel.CallView;
import valnorel.UiHelper;
import valnorel.VersionCheck;
import valnorel.CallNetworkState;
import valnorel.CallSecurityMode;

/**
 * Fragment for call control buttons
 */
public class CallButtonFragment
        extends BaseCallFragment
        implements View.OnClickListener, PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener, CallButtonPresenter.PresenterView {

    /**
     * Assigned in onCreateView from call_button_fragment; compound buttons carry a checked state
     * that onClick reads after the tap has already toggled it.
     */
    private CompoundButton audioButton;
    private CompoundButton muteButton;
    private CompoundButton dialpadButton;
    private CompoundButton holdButton;
    private CompoundButton showCallListButton;
    private CompoundButton pauseVideoButton;
    private CompoundButton callRecordButton;

    /**
     * Stateless action buttons; updateButtonBackgrounds replaces their background_item_id layer,
     * while compound buttons get compound_background_item_id.
     */
    private ImageButton swapButton;
    private ImageButton changeToVideoButton;
    private ImageButton downgradeToAudioButton;
    private ImageButton addButton;
    private ImageButton transferButton;
    private ImageButton overflowButton;
    private ImageButton manageConferenceButton;
    private ImageButton mergeButton;
    private ImageButton callStatisticsButton;


    /**
     * Created on demand by showCallInfo and dismissed and set to null in onStop, so the next
     * showCallInfo builds a new dialog; the updater is kept across stops.
     */
    private NetworkStatisticsDialog callInfoPopup;
    private CallInfoUpdater callInfoUpdater;
    /**
     * Set by showAudioModeMenu and cleared by onDismiss and onMenuItemClick; dismissAudioModeMenu
     * acts only while it is true.
     */
    private boolean audioModeMenuShowing;
    private PopupMenu audioModeMenu;
    /**
     * The palette last applied to the backgrounds; null until the first updateButtonBackgrounds,
     * which forces the first restyle.
     */
    private MaterialColorMapUtils.MaterialPalette currentPalette;
    /**
     * Last value given to setEnabled, false until then; updateAudioButton ANDs it with route
     * support, so a route update cannot re-enable the audio button while the fragment is disabled.
     */
    private boolean enabled;

    /**
     * Replaced only when a refreshButtons pass needs an overflow; otherwise the previous popup
     * stays assigned while the overflow button is hidden.
     */
    private ListPopupWindow overflowPopup;
    private CallMenuAdapter overflowAdapter;

    // Item state per button index: 1 visible, 2 hidden, 3 moved to the overflow menu
    private SparseIntArray itemStates = new SparseIntArray(15);
    /**
     * Filled by moveToOverflow during refreshButtons and passed to the CallMenuAdapter built in
     * createOverflowPopup.
     */
    private List<View> overflowItems = new ArrayList<>();

    /**
     * Position indexes overflowItems as filled by the last refreshButtons pass. Each overflow
     * view's tag must hold a Boolean: true shows the upgrade dialog instead of running the button.
     */
    private final AdapterView.OnItemClickListener overflowItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Closed first so the popup is gone before the upgrade dialog or the button's own
            // handler opens anything.
            overflowPopup.dismiss();
            View child = overflowItems.get(position);
            if (child != null) {
                Boolean value = (Boolean) child.getTag();
                if (value) {
                    String title = getActivity().getString(R.string.get_valnorel_gold_dialog_title)
                            .toUpperCase();
                    String message = getActivity().getString(R.string.get_valnorel_gold_dialog_message);
                    UiHelper.showMessageDialog(getActivity(), title, message);
                } else {
                    // performClick goes through the hidden button's listener, which is this
                    // fragment's onClick, so an overflow entry behaves like the on-screen button;
                    // a CompoundButton toggles its checked state before the listener runs.
                    child.performClick();
                }
            }
        }
    };

    /**
     * Last route handed to setAudioRoute; it starts at 0, which matches no route bit, so the first
     * nonzero route always sets the content description.
     */
    private int audioMode = 0;

    @Override
    public CallView getCallbacks() {
        return getPresenterView();
    }

    @Override
    public CallPresenter createPresenter() {
        return createButtonPresenter();
    }

    /**
     * Factory behind createPresenter; each call returns a new presenter.
     */
    public CallButtonPresenter createButtonPresenter() {
            return new CallButtonPresenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already run at this point in the fragment lifecycle, so audioButton
        // exists; the button is drawn from the presenter's current route state.
        updateAudioButton(((CallButtonPresenter) getPresenter()).getAudioState());
    }

    @Override
    public void onResume() {
        // Mute is restored before super.onResume, so it is in place before the base class resumes.
        if (getPresenter() != null) {
            ((CallButtonPresenter) getPresenter()).restoreMuteState(getContext());
        }
        super.onResume();
        // Cheap when the palette is unchanged, because updateButtonBackgrounds compares against
        // currentPalette first.
        updateButtonBackgrounds();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Before Lollipop, this undoes layer by layer the tintLayer calls made in onCreateView;
        // the two lists must name the same buttons and layers, and manageConferenceButton is in
        // neither.
        if (VersionCheck.isBeforeLollipop()) {
            ButtonStyler.clearTint(audioButton, R.id.more_indicator_item_id);
            ButtonStyler.clearTint(audioButton, R.id.bluetooth_item_id);
            ButtonStyler.clearTint(audioButton, R.id.handset_item_id);
            ButtonStyler.clearTint(audioButton, R.id.speakerphone_item_id);

            ButtonStyler.clearTint(muteButton, R.id.item_icon_id);
            ButtonStyler.clearTint(dialpadButton, R.id.item_icon_id);
            ButtonStyler.clearTint(holdButton, R.id.item_icon_id);
            ButtonStyler.clearTint(swapButton, R.id.item_icon_id);

            ButtonStyler.clearTint(changeToVideoButton, R.id.item_icon_id);
            ButtonStyler.clearTint(downgradeToAudioButton, R.id.item_icon_id);
            ButtonStyler.clearTint(showCallListButton, R.id.item_icon_id);
            ButtonStyler.clearTint(addButton, R.id.item_icon_id);
            ButtonStyler.clearTint(transferButton, R.id.item_icon_id);
            ButtonStyler.clearTint(mergeButton, R.id.item_icon_id);
            ButtonStyler.clearTint(pauseVideoButton, R.id.item_icon_id);
            ButtonStyler.clearTint(overflowButton, R.id.item_icon_id);
            ButtonStyler.clearTint(callStatisticsButton, R.id.item_icon_id);
            ButtonStyler.clearTint(callRecordButton, R.id.item_icon_id);
        }
    }

    public CallButtonPresenter.PresenterView getPresenterView() {
        return this;
    }

    /**
     * Requires every listed button background to be a LayerDrawable that contains the named layer
     * id, because the cast and setDrawableByLayerId assume it; manageConferenceButton is not
     * restyled here.
     */
    public void updateButtonBackgrounds() {
        MaterialColorMapUtils.MaterialPalette palette = InCallPresenter.getInstance().getPalette();

        // Restyles only on the first call or when InCallPresenter reports a palette that is not
        // equal to the last one applied.
        if (currentPalette == null || !currentPalette.equals(palette)) {
            View[] compoundViews = new View[]{this.audioButton, this.muteButton, this.dialpadButton, this.holdButton,
                    this.showCallListButton, this.pauseVideoButton, this.callRecordButton};

            for (View v : compoundViews) {
                ((LayerDrawable) v.getBackground()).setDrawableByLayerId(R.id.compound_background_item_id,
                        ButtonStyler.createStyledDrawable(getContext()));
                ((CompoundButton) v).setTextColor(ThemeColorResolver.getInstance().getColorStateList(R.color.selectable_icon_tint));
            }

            ImageButton[] imageButtons = new ImageButton[]{this.swapButton, this.changeToVideoButton,
                    this.downgradeToAudioButton, this.addButton, this.transferButton, this.mergeButton,
                    this.overflowButton, this.callStatisticsButton};

            for (ImageButton b : imageButtons) {
                ((LayerDrawable) b.getBackground()).setDrawableByLayerId(R.id.background_item_id,
                        ButtonStyler.createBasicDrawable(getContext()));
            }

            // Recorded only after every listed button has its new drawable.
            currentPalette = palette;
        }
    }

    @Override
    public void setButtonEnabled(int idx, boolean visible) {
        // Only records the state; nothing on screen changes until refreshButtons runs. This is
        // also the only way back to 1 or 2 for an index that an earlier pass set to 3.
        this.itemStates.put(idx, visible ? 1 : 2);
    }

    @Override
    public void setDialpadChecked(boolean checked, boolean showRightAway) {
        dialpadButton.setChecked(checked);
        // Only an InCallActivity host is told to show or hide the dialpad; under any other host
        // only the button's checked state changes.
        if (getActivity() != null && getActivity() instanceof InCallActivity) {
            ((InCallActivity) getActivity()).setDialpadVisible(checked, showRightAway);
        }
    }

    /**
     * True only when the host is an InCallActivity whose dialpad is currently visible.
     */
    public boolean isInCallActivityReady() {
        return getActivity() != null && getActivity() instanceof InCallActivity && ((InCallActivity) getActivity()).isDialpadVisible();
    }

    @Override
    public void showAudioRouteMenu(int callState) {
        // The argument goes to updateAudioButton, which reads route support from the presenter
        // itself; dismissAudioModeMenu then rebuilds an open route menu so its items match the new
        // support.
        updateAudioButton(callState);
        dismissAudioModeMenu();
    }

    @Override
    public void setHoldChecked(boolean checked) {
        // Nothing is done when the state is unchanged; the content description is rewritten only
        // on a real change and only while a context is attached.
        if (holdButton.isChecked() != checked) {
            holdButton.setChecked(checked);
            Context context = this.getContext();
            if (context != null) {
                holdButton.setContentDescription(context.getString(checked ? R.string.onscreen_hold_text_checked
                        : R.string.onscreen_hold_text_unchecked));

            }
        }
    }

    @Override
    public void refreshButtons() {
        // Counts buttons in state 1 seen so far in index order; only the first five are placed on
        // screen.
        int addedItems = 0;
        ListPopupWindow popup = null;
        // The most recent button placed on screen, kept so the first overflow can also pull it off
        // screen to make room for the overflow button.
        View lastMenuItem = null;
        int lastIdx = -1;
        overflowItems.clear();

        for (int i = 0; i < 15; i++) {
            // An index never set reads as 0 and is skipped. An index left at 3 by an earlier pass
            // is also skipped until setButtonEnabled sets it again.
            int state = itemStates.get(i);
            View menuItem = this.getButtonAt(i);

            if (state == 1) {
                addedItems++;

                // Example: if indices 0 to 6 are all in state 1, indices 0 to 4 are shown; index 5
                // creates the popup and moves index 4 and then 5, and index 6 is moved after them.
                // The screen ends with indices 0 to 3 plus the overflow button, and the menu lists
                // 4, 5 and 6 in that order. With exactly five in state 1, no popup is made.
                if (addedItems <= 5) {
                    if (menuItem != null) {
                        menuItem.setVisibility(View.VISIBLE);
                    }
                    lastIdx = i;
                    lastMenuItem = menuItem;
                } else {
                    // The popup needs the activity's display metrics; with no activity, the sixth
                    // and later buttons keep their current visibility and no overflow is built.
                    if (getActivity() != null) {
                        if (popup == null) {
                            popup = createOverflowPopup(overflowButton);
                        }

                        // Once the overflow is needed, the last visible button moves there too
                        if (lastMenuItem != null) {
                            moveToOverflow(lastIdx, lastMenuItem, popup);
                            lastIdx = -1;
                            lastMenuItem = null;
                        }

                        moveToOverflow(i, menuItem, popup);
                    }
                }
            } else if (state == 2 && menuItem != null) {
                menuItem.setVisibility(View.GONE);
            }
        }

        // An open popup from an earlier pass is closed before it is replaced or hidden, whether or
        // not this pass needs an overflow.
        if (overflowPopup != null && overflowPopup.isShowing()) {
            overflowPopup.dismiss();
        }

        // Visible only when this pass created a popup, so the overflow button is never shown with
        // an empty menu.
        overflowButton.setVisibility(popup != null ? View.VISIBLE : View.GONE);
        if (popup != null) {
            overflowPopup = popup;
            // The listener is attached to each new popup, because every overflow pass builds a
            // fresh ListPopupWindow.
            overflowPopup.setOnItemClickListener(overflowItemClickListener);
        }

    }

    /**
     * Index order is the item index used by setButtonEnabled and itemStates. Any other index
     * returns null.
     */
    private View getButtonAt(int idx) {
        View view = null;

        switch (idx) {
            case 0:
                view = audioButton;
                break;
            case 1:
                view = muteButton;
                break;
            case 2:
                view = dialpadButton;
                break;
            case 3:
                view = holdButton;
                break;
            case 4:
                view = swapButton;
                break;
            case 5:
                view = changeToVideoButton;
                break;
            case 6:
                view = showCallListButton;
                break;
            case 7:
                view =  downgradeToAudioButton;
                break;
            case 8:
                view = addButton;
                break;
            case 9:
                view = mergeButton;
                break;
            case 10:
                view = pauseVideoButton;
                break;
            case 11:
                view = manageConferenceButton;
                break;
            case 12:
                view = callStatisticsButton;
                break;
            case 13:
                view = callRecordButton;
                break;
            case 14:
                view = transferButton;
                break;
        }

        return view;
    }

    /**
     * Hides the on-screen button and appends it, so list order is the order of moves: the
     * displaced fifth button first, then the higher indices. State 3 keeps later passes from
     * touching it.
     */
    private void moveToOverflow(int idx, View view, ListPopupWindow popup) {
        view.setVisibility(View.GONE);
        overflowItems.add(view);
        itemStates.put(idx, 3);
    }

    private ListPopupWindow createOverflowPopup(View anchorView) {
        ListPopupWindow popup = new ListPopupWindow(getContext());
        // Each new popup gets a new adapter over overflowItems.
        overflowAdapter = new CallMenuAdapter(getContext(), R.layout.menu_item_layout, overflowItems);
        popup.setAnchorView(anchorView);
        popup.setAdapter(overflowAdapter);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The popup is 55% of the screen width; on a 1080-pixel-wide display that is 594 pixels
        // after truncation.
        popup.setWidth((int) (metrics.widthPixels * 0.55));
        // A modal ListPopupWindow takes all touch and key input while it is shown, so taps do not
        // reach the buttons behind it.
        popup.setModal(true);
        return popup;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Stored so that updateAudioButton can combine it with route availability later.
        this.enabled = enabled;
        audioButton.setEnabled(this.enabled);
        muteButton.setEnabled(this.enabled);
        dialpadButton.setEnabled(this.enabled);
        holdButton.setEnabled(this.enabled);

        swapButton.setEnabled(this.enabled);
        changeToVideoButton.setEnabled(this.enabled);
        downgradeToAudioButton.setEnabled(this.enabled);
        showCallListButton.setEnabled(this.enabled);

        addButton.setEnabled(this.enabled);
        transferButton.setEnabled(this.enabled);
        mergeButton.setEnabled(this.enabled);
        pauseVideoButton.setEnabled(this.enabled);

        overflowButton.setEnabled(this.enabled);
        callStatisticsButton.setEnabled(this.enabled);
        callRecordButton.setEnabled(this.enabled);
        manageConferenceButton.setEnabled(this.enabled);
    }

    @Override
    public void setAudioRoute(int route) {
        // The route argument is not used for drawing; the button is redrawn from the presenter's
        // state, and an open route menu is rebuilt.
        updateAudioButton(((CallButtonPresenter) getPresenter()).getAudioState());
        dismissAudioModeMenu();
        // The content description is updated only when the route differs from the last one seen.
        if (this.audioMode != route) {
            updateAudioModeDescription(route);
            this.audioMode = route;
        }

    }

    @Override
    public void setMuteChecked(boolean checked) {
        if (muteButton.isChecked() != checked) {
            muteButton.setChecked(checked);
        }
    }

    @Override
    public void releaseResources() {
        // Hidden rather than dismissed, and the reference is kept, so showCallInfo can show the
        // same dialog again.
        if (callInfoPopup != null && callInfoPopup.isShowing()) {
            callInfoPopup.hide();
        }
    }

    @Override
    public void onRingEvent() {
        // Statistics are refreshed on a ring event only while the dialog is on screen.
        if (callInfoPopup != null && callInfoPopup.isShowing()) {
            postCallInfoUpdate();
        }

    }

    @Override
    public void onMuteEvent() {
    }

    /**
     * Closes the open route menu and builds a new one in its place, so item enablement follows
     * current route support; if no menu is open, nothing happens.
     */
    public void dismissAudioModeMenu() {
        if (audioModeMenu != null && audioModeMenuShowing) {
            audioModeMenu.dismiss();
            showAudioModeMenu();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audio_button_id:
                onAudioButtonClicked();
                break;
            case R.id.mute_button_id:
                ((CallButtonPresenter) getPresenter()).setMuted(getContext(), muteButton.isChecked());
                break;
            case R.id.dialpad_button_id:
                ((CallButtonPresenter) getPresenter()).onDialpadVisibilityChanged(dialpadButton.isChecked());
                break;
            case R.id.hold_button_id:
                ((CallButtonPresenter) getPresenter()).setOnHold(holdButton.isChecked());
                break;
            case R.id.swap_button_id:
                ((InCallActivity) getActivity()).getCallCardFragment().swap();
                break;
            case R.id.change_to_video_button_id:
                ((CallButtonPresenter) getPresenter()).onStartVideoClicked();
                break;
            case R.id.downgrade_to_audio_button_id:
                ((CallButtonPresenter) getPresenter()).onStopVideoClicked();
                break;
            case R.id.pause_video_button_id:
                ((CallButtonPresenter) getPresenter()).onCheckedChanged(pauseVideoButton.isChecked(), pauseVideoButton, getContext());
                break;
            case R.id.add_button_id:
                ((CallButtonPresenter) getPresenter()).onBackToMain(getContext());
                break;
            case R.id.transfer_button_id:
                ((CallButtonPresenter) getPresenter()).onTransferClicked(getContext());
                break;
            case R.id.call_statistics_id:
                showCallInfo();
                break;
            case R.id.call_record_id:
                ((CallButtonPresenter) getPresenter()).onRecordToggled();
                break;
            case R.id.merge_button_id:
                ((CallButtonPresenter) getPresenter()).onMergeClicked();
                // Disabled right after the merge request, so a second tap cannot send another one;
                // it comes back only through a later setEnabled(true).
                mergeButton.setEnabled(false);
                break;
            case R.id.overflow_button_id:
                // Null until a refreshButtons pass has needed an overflow.
                if (overflowPopup != null) {
                    overflowPopup.show();
                }
                break;
            case R.id.manage_video_call_conference_button_id:
                onManageVideoClicked();
                break;
            default:
                break;
        }
    }

    public void showCallInfo() {
        // Both are created on first use; callInfoPopup is made again after onStop has cleared it.
        if (callInfoPopup == null) {
            callInfoPopup = new NetworkStatisticsDialog(getContext());
        }

        if (callInfoUpdater == null) {
            callInfoUpdater = new CallInfoUpdater();
        }

        // Shown first: the updater skips a hidden dialog, and runOnUiThread runs it at once on the
        // UI thread, so the figures known so far are filled in right after show.
        callInfoPopup.show();
        postCallInfoUpdate();
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        audioModeMenuShowing = false;
        updateAudioButton(((CallButtonPresenter) getPresenter()).getAudioState());
    }

    @Override
    public Context getContext() {
        // On API levels below 23 this returns the host activity instead of calling
        // super.getContext.
        return Build.VERSION.SDK_INT >= 23 ? super.getContext() : getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        View v = layoutInflater.inflate(R.layout.call_button_fragment, viewGroup, false);
        audioButton = (CompoundButton) v.findViewById(R.id.audio_button_id);
        audioButton.setOnClickListener(this);
        muteButton = (CompoundButton) v.findViewById(R.id.mute_button_id);
        muteButton.setOnClickListener(this);
        dialpadButton = (CompoundButton) v.findViewById(R.id.dialpad_button_id);
        dialpadButton.setOnClickListener(this);
        holdButton = (CompoundButton) v.findViewById(R.id.hold_button_id);
        holdButton.setOnClickListener(this);

        swapButton = (ImageButton) v.findViewById(R.id.swap_button_id);
        swapButton.setOnClickListener(this);
        changeToVideoButton = (ImageButton) v.findViewById(R.id.change_to_video_button_id);
        changeToVideoButton.setOnClickListener(this);
        downgradeToAudioButton = (ImageButton) v.findViewById(R.id.downgrade_to_audio_button_id);
        downgradeToAudioButton.setOnClickListener(this);
        showCallListButton = (CompoundButton) v.findViewById(R.id.show_calllist_button_id);
        showCallListButton.setOnClickListener(this);

        addButton = (ImageButton) v.findViewById(R.id.add_button_id);
        addButton.setOnClickListener(this);
        transferButton = (ImageButton) v.findViewById(R.id.transfer_button_id);
        transferButton.setOnClickListener(this);
        mergeButton = (ImageButton) v.findViewById(R.id.merge_button_id);
        mergeButton.setOnClickListener(this);
        pauseVideoButton = (CompoundButton) v.findViewById(R.id.pause_video_button_id);
        pauseVideoButton.setOnClickListener(this);

        overflowButton = (ImageButton) v.findViewById(R.id.overflow_button_id);
        overflowButton.setOnClickListener(this);
        callStatisticsButton = (ImageButton) v.findViewById(R.id.call_statistics_id);
        callStatisticsButton.setOnClickListener(this);
        callRecordButton = (CompoundButton) v.findViewById(R.id.call_record_id);
        callRecordButton.setOnClickListener(this);
        manageConferenceButton = (ImageButton) v.findViewById(R.id.manage_video_call_conference_button_id);
        manageConferenceButton.setOnClickListener(this);

        // Tinting runs after every button is found; before Lollipop, onDestroyView clears the same
        // layers in the same order.
        ButtonStyler.tintLayer(getContext(), audioButton, R.id.more_indicator_item_id);
        ButtonStyler.tintLayer(getContext(), audioButton, R.id.bluetooth_item_id);
        ButtonStyler.tintLayer(getContext(), audioButton, R.id.handset_item_id);
        ButtonStyler.tintLayer(getContext(), audioButton, R.id.speakerphone_item_id);

        ButtonStyler.tintLayer(getContext(), muteButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), dialpadButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), holdButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), swapButton, R.id.item_icon_id);

        ButtonStyler.tintLayer(getContext(), changeToVideoButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), downgradeToAudioButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), showCallListButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), addButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), transferButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), mergeButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), pauseVideoButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), overflowButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), callStatisticsButton, R.id.item_icon_id);
        ButtonStyler.tintLayer(getContext(), callRecordButton, R.id.item_icon_id);
        return v;
    }

    @Override
    public void onStop() {
        // Dismissed and dropped on stop, so the next showCallInfo creates a new dialog from the
        // current context.
        if (callInfoPopup != null) {
            callInfoPopup.dismiss();
            callInfoPopup = null;
        }

        super.onStop();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Route bits: 1 earpiece, 2 bluetooth, 4 wired headset, 8 speaker; the default 5 sets the
        // earpiece and wired headset bits together.
        int audioRoute;
        switch (menuItem.getItemId()) {
            case R.id.audio_mode_speaker_id:
                audioRoute = 8;
                break;
            case R.id.audio_mode_bluetooth_id:
                audioRoute = 2;
                break;
            default:
                // earpiece or wired headset
                audioRoute = 5;
                break;
        }

        // Cleared before the route change, so a later setAudioRoute or showAudioRouteMenu callback
        // does not reopen the menu through dismissAudioModeMenu.
        audioModeMenuShowing = false;
        AudioRouteManager.getInstance().setAudioRoute(getContext(), audioRoute);
        return true;
    }

    /**
     * Draws the audio button by setting layer alphas in its LayerDrawable to 255 or 0 rather than
     * swapping drawables. Example: with state 10 (bluetooth and speaker) and active route 8, the
     * more indicator and speaker icon show, the background layer is hidden and the button ends up
     * checked. With state 9 (earpiece and speaker), checked follows whether speaker is active.
     * With neither bit, the button is unchecked, disabled and shows the speaker icon.
     */
    private void updateAudioButton(int supportedAudio) {
        boolean hasBluetooth = this.supportsAudioRoute(2); // bluetooth
        boolean hasSpeaker = this.supportsAudioRoute(8); // speaker
        boolean isEnabled = false;
        boolean checked = false;
        boolean showBackground = true;
        boolean showMoreIndicator = false;
        boolean showHandset = false;
        boolean showBluetooth = false;
        boolean showSpeakerphone = true;

        if (hasBluetooth) {
            showSpeakerphone = false;

            if (this.isAudioRouteActive(2)) { // bluetooth
                showBluetooth = true;
            } else if (this.isAudioRouteActive(8)) { // speaker
                showSpeakerphone = true;
            } else {
                showHandset = true;
            }

            audioButton.setChecked(false);
            showMoreIndicator = true;
            isEnabled = true;
            showBackground = false;
            checked = true;
        } else if (hasSpeaker) {
            checked = this.isAudioRouteActive(8); // speaker
            audioButton.setChecked(checked);
            isEnabled = true;
        } else {
            audioButton.setChecked(false);
        }

        audioButton.setEnabled(isEnabled && enabled);
        audioButton.setChecked(checked);
        LayerDrawable background = (LayerDrawable) audioButton.getBackground();
        // Only one of the bluetooth, handset and speaker layers is ever at full alpha; without
        // bluetooth support that layer is always the speaker icon.
        background.findDrawableByLayerId(R.id.compound_background_item_id).setAlpha(showBackground ? 255 : 0);
        background.findDrawableByLayerId(R.id.more_indicator_item_id).setAlpha(showMoreIndicator ? 255 : 0);
        background.findDrawableByLayerId(R.id.bluetooth_item_id).setAlpha(showBluetooth ? 255 : 0);
        background.findDrawableByLayerId(R.id.handset_item_id).setAlpha(showHandset ? 255 : 0);
        background.findDrawableByLayerId(R.id.speakerphone_item_id).setAlpha(showSpeakerphone ? 255 : 0);


    }

    /**
     * A bitmask test: every bit of route must be set in the presenter's audio state. With state 9,
     * route 8 passes and route 2 fails; route 5 needs both bit 1 and bit 4.
     */
    private boolean supportsAudioRoute(int route) {
        return route == (((CallButtonPresenter) getPresenter()).getAudioState() & route);
    }

    private boolean isAudioRouteActive(int route) {
        // Exact equality with the presenter's current route, not a bitmask test, so an active
        // route that combines bits never matches a single bit.
        return route == ((CallButtonPresenter) getPresenter()).getAudioRoute();
    }

    private void postCallInfoUpdate() {
        if (callInfoPopup != null && callInfoUpdater != null) {
            Activity activity = getActivity();
            // Does nothing when no activity is attached, since runOnUiThread needs one.
            if (activity != null) {
                activity.runOnUiThread(callInfoUpdater);
            }
        }
    }

    private void updateAudioModeDescription(int audioRoute) {
        // Without bluetooth support the description is always the speaker text. With bluetooth,
        // each route gets its own text, and an unknown route gives 0, which leaves the current
        // description unchanged.
        int descriptionResId = R.string.audio_mode_speaker;

        if (this.supportsAudioRoute(2)) {
            switch (audioRoute) {
                case 1:
                    descriptionResId = R.string.audio_mode_earpiece;
                    break;
                case 2:
                    descriptionResId = R.string.audio_mode_bluetooth;
                    break;
                case 4:
                    descriptionResId = R.string.audio_mode_wired_headset;
                    break;
                case 8:
                    break;
                default:
                    descriptionResId = 0;
                    break;
            }
        }

        Context ctx = this.getContext();
        if (descriptionResId != 0 && ctx != null) {
            audioButton.setContentDescription(ctx.getResources().getString(descriptionResId));
        }
    }

    private void showAudioModeMenu() {
        // A new themed PopupMenu is built each time, so item enablement reflects route support at
        // that moment.
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.InCallPopupMenuStyle);
        audioModeMenu = new PopupMenu(wrapper, audioButton);
        MenuInflater inflater = audioModeMenu.getMenuInflater();
        inflater.inflate(R.menu.incall_audio_mode_menu, audioModeMenu.getMenu());
        audioModeMenu.setOnMenuItemClickListener(this);
        audioModeMenu.setOnDismissListener(this);
        Menu menu = audioModeMenu.getMenu();
        menu.findItem(R.id.audio_mode_speaker_id).setEnabled(this.supportsAudioRoute(8));
        MenuItem earpieceMenuItem = menu.findItem(R.id.audio_mode_earpiece_id);
        MenuItem headsetMenuItem = menu.findItem(R.id.audio_mode_wired_headset_id);
        // Earpiece and wired headset are mutually exclusive in the menu based on AudioManager's
        // wired headset check; onMenuItemClick sends route 5 for either of them.
        boolean usingHeadset = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
        earpieceMenuItem.setVisible(!usingHeadset);
        earpieceMenuItem.setEnabled(!usingHeadset);
        headsetMenuItem.setVisible(usingHeadset);
        headsetMenuItem.setEnabled(usingHeadset);
        menu.findItem(R.id.audio_mode_bluetooth_id).setEnabled(this.supportsAudioRoute(2));
        audioModeMenu.show();
        audioModeMenuShowing = true;
    }

    private void onAudioButtonClicked() {
        // With bluetooth support the tap opens the route menu; otherwise the presenter handles the
        // route change directly.
        if (this.supportsAudioRoute(2)) {
            this.showAudioModeMenu();
        } else {
            ((CallButtonPresenter) getPresenter()).onAudioRouteClicked(getContext());
        }
    }

    private void onManageVideoClicked() {
        // Only asks InCallPresenter to show the dialpad; nothing in the fragment changes here.
        InCallPresenter.getInstance().setDialpadVisible(true);
    }

    public interface CallButtonListener {
    }

    /**
     * Pushes the current call's audio channel figures, security icon and call log into the dialog.
     * It is run on the UI thread by postCallInfoUpdate, which already checked that callInfoPopup
     * is not null.
     */
    class CallInfoUpdater implements Runnable {

        private CallInfoUpdater() {
        }

        @Override
        public void run() {
            // A hidden dialog is skipped, and so is the case where the presenter has no current
            // call.
            if (callInfoPopup.isShowing()) {
                Call call = ((CallButtonPresenter) getPresenter()).getCurrentCall();
                if (call != null) {
                    // Only the audio channel is read; any other channel in the call's stats is not
                    // shown.
                    CallNetworkState networkState = call.getCallStats().getChannelState(ChannelType.E_CHANNEL_AUDIO);
                    CallSecurityMode securityMode = networkState.getSecurityMode();
                    callInfoPopup.update(getContext(), networkState.getMediaStats(), networkState.getNetworkStats(),
                            NetworkStatisticsSecurityIconCache.getInstance().getIcon(getContext(), securityMode), securityMode, call.getCallLog());
                }
            }
        }
    }

}
