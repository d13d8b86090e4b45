/*
 * Abstract preference fragment behind the add/edit account screen. onCreate reads an action extra
 * from the hosting activity's intent. The add action, or no action, resets the form to defaults
 * with account id -1, while the edit action loads the stored account for the intent's UID and
 * keeps a copy in originalAccount. Listeners validate host and proxy input, record touched keys in
 * pendingKeys, and start the codec, ringtone and number-rewriting screens, whose results come back
 * through onActivityResult into codecList, uri and rewritingParcel. save, reached from the home
 * button or onBack, checks required fields, writes the form into account, stores it with its
 * codecs and number prefix, and updates the account's session entry according to the keys still
 * pending; subclasses supply the protocol and the saved and updated hooks.
 */
package valnorel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;
import com.valnorel.android.context.database.model.NumberRewritingParcel;
import com.valnorel.android.context.database.model.ParcelEntry;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.preferences.CodecActivity;
import com.valnorel.android.preferences.ValnorelPreferenceActivityContainer;
import com.valnorel.android.preferences.api.PasswordPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Abstract class that handles UI updates of new/edit account. */
public abstract class AccountPreferenceBase extends BasePreferenceFragment implements
    OnPreferenceChangeListener {

  /**
   * onActivityResult uses these request codes to tell apart results from the ringtone picker, the
   * codec screen and the number-rewriting screen.
   */
  private static final int REQUEST_CODE_SHOW_RINGTONE_PREFERENCE = 5;

  // request codes
  private static final int REQUEST_CODE_SHOW_CODEC_PREFERENCE = 4;

  private static final int REQUEST_SHOW_NUMBER_REWRITING_PREFERENCE = 7;

  /**
   * Working copy the form edits; applyFormToAccount writes into this same object. An account id of
   * -1 marks an unsaved account, which saveAccount inserts rather than updates.
   */
  protected AccountConfig account = new AccountConfig();

  protected EditTextPreference accountNamePref;

  protected EditTextPreference hostPref;

  protected EditTextPreference usernamePref;

  protected PasswordPreference passwordPref;

  protected EditTextPreference callerIdPref;

  protected Preference audioCodecPref;

  protected CheckBoxPreference enableOnStartPref;

  protected EditTextPreference expiryPref;

  protected EditTextPreference voicemailPref;

  protected CheckBoxPreference specificCodecPref;

  protected Preference numberRewritingPref;

  /**
   * Keys of fields whose change listeners fired. On save, recordAccountChanges drops each key
   * whose stored value ended up equal to the original, and any key left over makes saveAccount
   * switch the session entry to auto-register.
   */
  protected Set<String> pendingKeys = new HashSet<String>();

  /**
   * Key names handed to the session entry through setPendingNames when no pending keys remain;
   * trackChange adds to it, and so does a successful return from the codec screen, under
   * "codec_list".
   */
  protected Set<String> changedKeys = new HashSet<String>();

  private Preference ringtonePref;

  /**
   * Read in onCreate before bindPreferences, which disables the host field when it is set;
   * resetForm then fills in the fixed host value.
   */
  private boolean lockHost;

  private AccountDatabase accountStore;

  private String action;

  /**
   * Stays null until the codec screen returns a list; while it is null, no codecs are saved and
   * none are passed back into that screen.
   */
  private ArrayList<Codec> codecList;

  /**
   * Ringtone chosen for the account; null stores no ringtone URL.
   */
  private Uri uri;

  /**
   * Number prefix returned from the number-rewriting screen; saveAccount sets its priority to the
   * account id before storing it.
   */
  private NumberPrefix rewritingParcel;

  /**
   * Copy taken when an existing account is loaded, used by save to find the session entry and by
   * recordAccountChanges as the baseline; for a new account it stays a default AccountConfig.
   */
  private AccountConfig originalAccount = new AccountConfig();

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    accountStore = AccountDatabase.getInstance();
    Intent intent = getActivity().getIntent();

    // Must be read before bindPreferences, which uses it to disable the host field.
    lockHost = getResources().getBoolean(R.bool.lock_host_field);
    bindPreferences();

    action = intent.getStringExtra("com.voxsun.www.ui.preferences.accountpreferences.extra.action");
    // Any other non-null action neither resets nor loads the form, though the summary below is
    // still set.
    if (action == null) {
      resetToNewAccount();
    } else {
      if (action.equals("com.voxsun.www.ui.preferences.accountpreferences.action.add")) {
        resetToNewAccount();
      } else if (action.equals("com.voxsun.www.ui.preferences.accountpreferences.action.edit")) {
        // The id is read as an int extra with -1 as default; when it is missing, account stays the
        // default AccountConfig and originalAccount is not replaced, yet loadAccount still fills
        // the form from it.
        long id = intent.getIntExtra(Intent.EXTRA_UID, -1);
        if (id != -1) {
          account = accountStore.getAccountById(id);
          originalAccount = new AccountConfig(account);
        }
        loadAccount(account);
      }

      // Runs only when an action extra is present, formatting the summary with the app name.
      final Preference enableOnStart =
          findPreference(getString(R.string.pref_key_enable_on_start));
      enableOnStart.setSummary(
          getString(R.string.pref_enable_on_start_summary, getString(R.string.app_name))
      );
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.account_preference_base, container, false);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      case android.R.id.home:
        // The home button saves instead of only navigating up; save finishes the activity only
        // when validation passes and otherwise shows a dialog, but the item is reported handled
        // either way.
        save();
        handled =  true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  public void onBack() {
    // Leaving the screen goes through the same save path, so it ends in a stored account, the
    // active-call toast or the discard dialog.
    save();
  }

  /**
   * Checks a value just written to shared preferences and rewrites the field in place when it is
   * out of range.
   */
  protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
    if (key.contains("_port")) {
      final String prefValue = sharedPreferences.getString(key, "");
      final EditTextPreference pref = (EditTextPreference) findPreference(key);
      if (pref.isEnabled()) {
        // Port text must be 1 to 5 characters; "" or "123456" is replaced by the key's default
        // before any parsing.
        if ((prefValue.length() > 5) || (prefValue.length() == 0)) {
          AppUtils.showToast(R.string.toast_port_number_length);
          pref.setText(defaultValueFor(key));
          return;
        }
        int valueInt;
        try {
          // Characters other than digits and dots are dropped first, so "50 60" becomes "5060";
          // text left unparseable, such as "50.60", counts as 0 and gets the minimum-port toast.
          valueInt = Integer.valueOf(prefValue.trim().replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
          valueInt = 0;
        }
        // Example: "70000" passes the length check but exceeds 65535, so the max-port toast shows
        // and the default is written back.
        if (valueInt < 1) {
          AppUtils.showToast(R.string.toast_min_port_number);
          pref.setText(defaultValueFor(key));
        } else if (valueInt > 65535) {
          AppUtils.showToast(R.string.toast_max_port_number);
          pref.setText(defaultValueFor(key));
        }
      }
    }
    if (key.equals(getString(R.string.pref_key_registration_expiry_time))) {
      final EditTextPreference pref = (EditTextPreference) findPreference(key);

      // valueInt starts at the resource default; any parse failure, including an empty string or a
      // number beyond int range, writes Integer.MAX_VALUE into the field while valueInt keeps the
      // default for the minimum check below.
      int valueInt = getResources().getInteger(R.integer.registration_expiry_time_default);
      try {
        valueInt = Integer.valueOf(sharedPreferences.getString(key, ""));
      } catch (NumberFormatException e) {
        AppUtils.showToast(
            getString(R.string.toast_integer_max_number_exceeded, Integer.MAX_VALUE)
        );
        pref.setText(String.valueOf(Integer.MAX_VALUE));
      }
      final int minValue = 60;
      // Values under 60 are raised to 60 with a toast, so "30" becomes "60".
      if (valueInt < minValue) {
        AppUtils.showToast(getString(R.string.toast_integer_min_number_exceeded, minValue));
        pref.setText(String.valueOf(minValue));
      }
    }
    if (key.equals(getString(R.string.pref_key_host))
        || key.equals(getString(R.string.pref_key_outbound_proxy))) {
      final String prefValue = sharedPreferences.getString(key, "");
      final EditTextPreference pref = (EditTextPreference) findPreference(key);
      // Host and outbound proxy are stored with every space removed, so " my host " becomes
      // "myhost".
      pref.setText(prefValue.trim().replace(" ", ""));
    }
  }

  public void save() {
    final SessionRegistry registry = ValnorelApp.getInstance().core;
    RegisteredUser info = registry.findInfoByAccountId(originalAccount.getAccountId());
    // Saving is refused, with the active-call toast, while the registry's entry for the loaded
    // account reports hasEntryIn; a null entry lets saving go ahead.
    if (info != null && info.hasEntryIn(registry)) {
      ToastUtils.showAppToast(R.string.toast_account_has_active_call);

    } else {
      FieldValidator validator = new FieldValidator(getActivity());
      // Every required field is checked so the message lists all missing titles at once; saving
      // and finishing happen only when none is empty, otherwise the dialog shows that message.
      collectValidationErrors(validator);

      if (validator.isValid()) {
        saveAccount();
        getActivity().finish();
      } else {
        new DiscardChangesDialog(validator.getMessage(), getActivity())
            .show(getActivity().getFragmentManager());
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // The returned list replaces codecList only on RESULT_OK and is marked changed under
    // "codec_list"; it reaches the store later, in saveAccount.
    if ((requestCode == REQUEST_CODE_SHOW_CODEC_PREFERENCE)
        && (resultCode == Activity.RESULT_OK)) {
      ParcelEntry p = intent.getParcelableExtra("com.voxsun.www.ui.CodecActivity.CodecEntryList");
      codecList = p.getEntries();
      changedKeys.add("codec_list");
    }

    // This branch checks only that a result intent came back, not the result code. Unless the
    // picked URI is the Settings default ringtone URI object itself, it becomes uri and the
    // summary is refreshed; otherwise uri is cleared so no ringtone URL is saved. A null pick also
    // leaves uri null and the summary as it was.
    if ((requestCode == REQUEST_CODE_SHOW_RINGTONE_PREFERENCE) && intent != null) {
      Uri uriNull = (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      if (uriNull != Settings.System.DEFAULT_RINGTONE_URI) {
        uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        updateRingtoneSummary(uri);
      } else {
        uri = null;
      }
    }

    // Kept in memory only; saveAccount stores it.
    if ((requestCode == REQUEST_SHOW_NUMBER_REWRITING_PREFERENCE) && (resultCode == Activity.RESULT_OK)) {
      NumberRewritingParcel numberRewritingParcel = intent.getParcelableExtra("number_parcel");
      rewritingParcel = numberRewritingParcel.getNumberPrefix();
    }
  }

  protected void collectValidationErrors(FieldValidator validator) {
    // The account name is required only when it is not taken from the username. validateField acts
    // on a field only if it is an EditTextPreference or ListPreference.
    if(!getResources().getBoolean(R.bool.use_username_as_account_name)) {
      validator.validateField(accountNamePref);
    }
    validator.validateField(hostPref);
    validator.validateField(usernamePref);
    validator.validateField(passwordPref);
    validator.validateField(expiryPref);
  }

  /**
   * Copies the form into the given account and returns that same object. Host, username and expiry
   * are among the fields save checks for emptiness before this runs; caller ID and voicemail are
   * optional and keep their previous value when their text is null. The ringtone comes from uri
   * rather than a preference, so a cleared uri clears the stored URL.
   */
  protected AccountConfig applyFormToAccount(AccountConfig a) {
    if(getResources().getBoolean(R.bool.use_username_as_account_name)) {
      a.setName(usernamePref.getText().trim());
    } else {
      a.setName(accountNamePref.getText().trim());
    }
    a.setHost(hostPref.getText().trim());
    a.setUsername(usernamePref.getText().trim());
    a.setPassword(passwordPref.getText().trim());
    if (callerIdPref.getText() != null) {
      a.setCallerId(callerIdPref.getText().trim());
    }
    a.setUseSpecificCodecSetup(specificCodecPref.isChecked());
    a.setEnableOnStart(enableOnStartPref.isChecked());
    a.setRegistrationExpiryTime(expiryPref.getText().trim());

    if (uri == null) {
      a.setRingtoneUrl(null);
    } else {
      a.setRingtoneUrl(uri.toString());
    }

    if (voicemailPref.getText() != null) {
      a.setVoicemailExtensions(voicemailPref.getText().trim());
    }
    return a;
  }

  /**
   * Fills the form with defaults for a new account. The host is cleared and then set to the fixed
   * value when lockHost is on, and the codec button is enabled whatever the default checkbox state
   * is.
   */
  protected void resetForm() {
    accountNamePref.setText("");
    hostPref.setText("");
    usernamePref.setText("");
    passwordPref.setText("");
    callerIdPref.setText(getString(R.string.caller_id_default));
    specificCodecPref.setChecked(getResources().getBoolean(R.bool.enable_specific_codec_setup_default));
    audioCodecPref.setEnabled(true);
    enableOnStartPref.setChecked(getResources().getBoolean(R.bool.enable_on_start_default));
    expiryPref.setText(String
        .valueOf(getResources().getInteger(R.integer.registration_expiry_time_default)));
    voicemailPref.setText(getString(R.string.voice_mail_extension_default));

    if (lockHost) {
      hostPref.setText(getString(R.string.lock_host_value));
    }
    UiUtils.bindPreference(accountNamePref, action, account);
  }

  /**
   * Mirrors a stored account into the form. The codec button follows the stored specific-codec
   * flag, as the checkbox listener does later. A stored ringtone URL is parsed back into uri; with
   * none, uri is null and the ringtone summary keeps its current text.
   */
  protected void loadAccount(AccountConfig a) {
    accountNamePref.setText(a.getName());
    hostPref.setText(a.getHost());
    usernamePref.setText(a.getUsername());
    passwordPref.setText(a.getPassword());
    callerIdPref.setText(a.getCallerId());
    specificCodecPref.setChecked(a.isUseSpecificCodecSetup());

    if (a.isUseSpecificCodecSetup()) {
      audioCodecPref.setEnabled(true);
    } else {
      audioCodecPref.setEnabled(false);
    }
    enableOnStartPref.setChecked(a.isEnableOnStart());
    expiryPref.setText(a.getRegistrationExpiryTime());
    voicemailPref.setText(a.getVoicemailExtensions());

    if (a.getRingtoneUrl() == null) {
      uri = null;
    } else {
      uri = Uri.parse(a.getRingtoneUrl());
    }

    updateRingtoneSummary(uri);
    UiUtils.bindPreference(accountNamePref, action, account);
  }

  /**
   * Looks up each preference by key and attaches its listener; every other method assumes these
   * fields are set, so onCreate runs this before the form is reset or loaded. Host, username,
   * password and caller ID share onPreferenceChange.
   */
  protected void bindPreferences() {
    Intent intent = getActivity().getIntent();

    accountNamePref = (EditTextPreference) findPreference(getString(R.string.pref_key_account_name));

    hostPref = (EditTextPreference) findPreference(getString(R.string.pref_key_host));
    hostPref.getEditText().setHint(R.string.pref_hint_host);
    hostPref.setOnPreferenceChangeListener(this);
    if (lockHost) {
      hostPref.setEnabled(false);
    }

    usernamePref = (EditTextPreference) findPreference(getString(R.string.pref_key_username));
    usernamePref.setOnPreferenceChangeListener(this);

    passwordPref = (PasswordPreference) findPreference(getString(R.string.pref_key_password));
    passwordPref.setOnPreferenceChangeListener(this);

    if (intent != null
        && intent.hasExtra("com.voxsun.www.ui.preferences.accountpreferences.extra.action")
        && intent.getStringExtra("com.voxsun.www.ui.preferences.accountpreferences.extra.action").equals(
            "com.voxsun.www.ui.preferences.accountpreferences.action.edit")) {

      // When editing, resource flags may disable the username and password fields.
      if (getResources().getBoolean(R.bool.lock_edit_username)) {
        usernamePref.setEnabled(false);
      }

      if (getResources().getBoolean(R.bool.lock_edit_password)) {
        passwordPref.setEnabled(false);
      }
    }

    callerIdPref = (EditTextPreference) findPreference(getString(R.string.pref_key_caller_id));
    callerIdPref.setOnPreferenceChangeListener(this);

    specificCodecPref =
        (CheckBoxPreference) findPreference(getString(R.string.pref_key_use_specific_codec_setup));
    specificCodecPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The codec button follows the checkbox as it changes; returning true lets the new value
        // be stored.
        if ((Boolean) newValue) {
          audioCodecPref.setEnabled(true);
        } else {
          audioCodecPref.setEnabled(false);
        }
        return true;
      }
    });

    audioCodecPref = findPreference(getString(R.string.pref_key_audio_codec_settings));

    audioCodecPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

      public boolean onPreferenceClick(Preference preference) {
        // The unsaved codecList is passed back when present, so reopening the codec screen shows
        // earlier edits from this session.
        Intent intent = new Intent(getActivity(), CodecActivity.class);
        intent.putExtra("account_id", account.getAccountId());
        intent.putExtra("codec_type", "audio_codec");
        if (codecList != null) {
          intent.putExtra("com.voxsun.www.ui.CodecActivity.CodecEntryList", new ParcelEntry(codecList));
        }
        intent.putExtra("account_type", getAccountType().toString());
        startActivityForResult(intent, REQUEST_CODE_SHOW_CODEC_PREFERENCE);

        return true;
      }
    });

    enableOnStartPref =
        (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_on_start));

    expiryPref =
        (EditTextPreference) findPreference(getString(R.string.pref_key_registration_expiry_time));

    expiryPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      // Expiry changes are only marked pending here; the range check happens in
      // onPreferenceValueChanged after the value is stored.
      public boolean onPreferenceChange(Preference preference, final Object newValue) {
        pendingKeys.add(preference.getKey());
        return true;
      }
    });

    ringtonePref = (Preference) findPreference(getString(R.string.pref_key_ringtone));
    ringtonePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference arg0) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        boolean hasMediaProviders = false;

        // The picker is pinned to the system media provider's package only when that package
        // resolves the picker intent; otherwise any matching activity may answer.
        List<ResolveInfo> list =
            getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo e : list) {
          if (e.activityInfo.packageName.equals("com.android.providers.media")) {
            hasMediaProviders = true;
          }
        }

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ringtones));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        if (Settings.System.DEFAULT_NOTIFICATION_URI == null) {
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, true);
        } else {
          // The current uri goes in as the existing ringtone so the picker can mark it; the silent
          // entry is hidden and the default entry shown.
          intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }

        if (hasMediaProviders) {
          intent.setPackage("com.android.providers.media");
        }

        startActivityForResult(intent, REQUEST_CODE_SHOW_RINGTONE_PREFERENCE);

        return true;
      }
    });


    numberRewritingPref = (Preference) findPreference(getString(R.string.pref_key_number_rewriting));
    numberRewritingPref
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {

          // Opens the number-rewriting screen in the container activity, passing any prefix
          // already returned so it can be edited again before saving.
          Intent intent = new Intent(getActivity(), ValnorelPreferenceActivityContainer.class);
          intent.putExtra("account_id", account.getAccountId());
          intent.putExtra("PreferenceFragmentTag", 103);

          if (rewritingParcel != null) {
            intent.putExtra("number_parcel", new NumberRewritingParcel(rewritingParcel));
          }
          startActivityForResult(intent, REQUEST_SHOW_NUMBER_REWRITING_PREFERENCE);

          return true;
        }
      });

    voicemailPref =
        (EditTextPreference) findPreference(getString(R.string.pref_key_voicemail_extension));
    voicemailPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every change to the voicemail extension shows the instructions dialog and still accepts
        // the value.
        showInstructionsDialog(getString(R.string.voicemail_extension_insturctions));
        return true;
      }
    });

  }

  /**
   * Adds key to changedKeys when a value appears or differs: ("a","b") and (null,"b") add it,
   * while ("a",null) and ("a","a") do not.
   */
  protected void trackChange(final String oldValue, final String newValue, final String key) {
    if (oldValue == null && newValue != null) {
      changedKeys.add(key);
    } else if ((oldValue != null && newValue != null) && !oldValue.equals(newValue)) {
      changedKeys.add(key);
    }
  }

  /**
   * Stores the account, then its codecs and number prefix, then runs the saved hook and updates
   * the session entry.
   */
  private void saveAccount() {
    long id = account.getAccountId();

    // With id -1 the account is inserted and the returned id is used for the codecs, prefix and
    // hooks below; an existing account keeps its id. The id is narrowed to int for those calls.
    if (id == -1) {
      id = accountStore.insertAccount(applyFormToAccount(account));
    } else {
      accountStore.updateAccount(applyFormToAccount(account));
    }

    // Codecs are written only when the specific-codec option is on and the codec screen returned a
    // list during this edit.
    if (specificCodecPref.isChecked() && codecList != null) {
      saveCodecs((int) id);
    }

    if (rewritingParcel != null) {
      rewritingParcel.setPriority((int) id);
      accountStore.updateNumberPrefix(rewritingParcel);
    }

    onAccountSaved((int) id);

    // A negative id skips the activity result and leaves the session entry untouched.
    if (id > -1) {
      getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
      recordAccountChanges(originalAccount, account);

      final SessionRegistry registry = ValnorelApp.getInstance().core;
      RegisteredUser info = registry.findInfoByAccountId((int) id);
      // With no pending keys left, auto-register is turned off, the subclass hook runs and
      // changedKeys is passed on; with any pending key left, auto-register is turned on instead.
      // Example: a host edited and then typed back to its original value leaves no host key
      // pending.
      if (info != null) {
        if (pendingKeys.isEmpty()) {
          info.setAutoRegister(false);
          onAccountUpdated(originalAccount, account);
          info.setPendingNames(changedKeys);
        } else {
          info.setAutoRegister(true);
        }
      }
    }
  }

  /**
   * For each codec: one with no account (-1) gets this id, one with id 0 has its row id looked up
   * by account and order, and then it is written to the account_codec table.
   */
  private void saveCodecs(final int id) {
    int l = codecList.size();

    for (int i = 0; i < l; i++) {
      AccountCodecBase c = (AccountCodecBase) codecList.get(i);

      if (c.accountId == -1) {
        c.accountId = id;
      }

      if (c.id == 0) {
        c.id = accountStore.getAccountCodecId(id, c.order);
      }

      accountStore.updateCodec(c, "account_codec", "account_codec_id");
    }
  }

  /**
   * Removes from pendingKeys each listed key whose saved value equals the original; keys not
   * listed here, or whose values differ, stay pending.
   */
  private void recordAccountChanges(final AccountConfig originalAccount,
      final AccountConfig newAccount) {
    untrackStringIfEqual(originalAccount.getHost(), newAccount.getHost(),
        getString(R.string.pref_key_host));
    untrackStringIfEqual(originalAccount.getUsername(), newAccount.getUsername(),
        getString(R.string.pref_key_username));
    untrackStringIfEqual(originalAccount.getPassword(), newAccount.getPassword(),
        getString(R.string.pref_key_password));
    untrackStringIfEqual(originalAccount.getCallerId(), newAccount.getCallerId(),
        getString(R.string.pref_key_caller_id));
    untrackStringIfEqual(originalAccount.getOutboundProxy(), newAccount.getOutboundProxy(),
        getString(R.string.pref_key_outbound_proxy));
    untrackStringIfEqual(originalAccount.getContext(), newAccount.getContext(),
        getString(R.string.pref_key_context));
    untrackStringIfEqual(originalAccount.getRegistrationExpiryTime(),
        newAccount.getRegistrationExpiryTime(),
        getString(R.string.pref_key_registration_expiry_time));
    untrackStringIfEqual(originalAccount.getAuthenticationUser(),
        newAccount.getAuthenticationUser(), getString(R.string.pref_key_authentication_user));
    untrackStringIfEqual(originalAccount.getTransportType(),
        newAccount.getTransportType(), getString(R.string.pref_key_transport_type));
    untrackStringIfEqual(originalAccount.getUseStun(), newAccount.getUseStun(),
        getString(R.string.pref_key_use_stun));
    untrackStringIfEqual(originalAccount.getStunServer(), newAccount.getStunServer(),
        getString(R.string.pref_key_stun_server));
    untrackStringIfEqual(originalAccount.getStunPort(), newAccount.getStunPort(),
        getString(R.string.pref_key_stun_port));
    untrackStringIfEqual(originalAccount.getStunRefreshPeriod(),
        newAccount.getStunRefreshPeriod(), getString(R.string.pref_key_stun_refresh_period));
    untrackBoolIfEqual(originalAccount.isUseRportForSignaling(),
        newAccount.isUseRportForSignaling(),
        getString(R.string.pref_key_use_rport_for_signalling));
    untrackBoolIfEqual(originalAccount.isUseRportForMedia(), newAccount.isUseRportForMedia(),
        getString(R.string.pref_key_use_rport_for_media));
    untrackStringIfEqual(originalAccount.getCallerNumber(), newAccount.getCallerNumber(),
        getString(R.string.pref_key_caller_number));
    untrackBoolIfEqual(originalAccount.isUseZtrp(), newAccount.isUseZtrp(),
        getString(R.string.pref_key_zrtp_enable));
    untrackBoolIfEqual(originalAccount.isUseStrp(), newAccount.isUseStrp(),
        getString(R.string.pref_key_srtp_enable));
    untrackBoolIfEqual(originalAccount.isEnablePresence(), newAccount.isEnablePresence(),
        getString(R.string.pref_key_enable_presence));
    untrackBoolIfEqual(originalAccount.isEnableIPv6(), newAccount.isEnableIPv6(),
        getString(R.string.pref_key_enable_ipv6));
    untrackStringIfEqual(originalAccount.getKeepAliveType(), newAccount.getKeepAliveType(),
        getString(R.string.pref_key_keep_alive_type));
    untrackStringIfEqual(originalAccount.getKeepAliveTimeOut(), newAccount.getKeepAliveTimeOut(),
        getString(R.string.pref_key_keep_alive_custom_interval));
  }

  private void untrackStringIfEqual(final String oldValue, final String newValue, final String key) {
    // Null on both sides, or equal strings, count as unchanged; null against a value keeps the key
    // pending.
    if (oldValue == null && newValue == null) {
      pendingKeys.remove(key);
    } else if ((oldValue != null && newValue != null) && oldValue.equals(newValue)) {
      pendingKeys.remove(key);
    }
  }

  private void untrackBoolIfEqual(final boolean oldValue, final boolean newValue, final String key) {
    if (oldValue == newValue) {
      pendingKeys.remove(key);
    }
  }

  /**
   * An invalid value of port number/interval should have a default value applied
   *
   * @param key
   * @return a value in form of string
   */
  private String defaultValueFor(final String key) {
    // Only the STUN port has a resource default; every other key yields "0".
    String port = "0";
    if (key.equals(getString(R.string.pref_key_stun_port))) {
      port = String.valueOf(getResources().getInteger(R.integer.stun_port_default));
    }

    return String.valueOf(port);
  }

  /**
   * Called from saveAccount only when the account has a session entry and no keys remain pending.
   */
  public abstract void onAccountUpdated(AccountConfig initialAccount, AccountConfig updatedAccount);

  /**
   * Its string form is sent to the codec screen as account_type.
   */
  public abstract Protocol getAccountType();

  /**
   * Receives the stored account id right after the account, codecs and prefix are written, before
   * the session entry is updated.
   */
  public abstract void onAccountSaved(int id);

  private void resetToNewAccount() {
    // Id -1 makes saveAccount insert a new row instead of updating one.
    account.setAccountId(-1);
    resetForm();
  }

  /**
   * A null uri leaves the summary unchanged; a URI that RingtoneManager cannot resolve shows the
   * silent label.
   */
  private void updateRingtoneSummary(Uri uri) {
    if (uri != null) {
      Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
      if (ringtone != null) {
        ringtonePref.setSummary(ringtone.getTitle(getActivity()));
      } else {
        ringtonePref.setSummary(getString(R.string.ringtone_silent));
      }
    }
  }

  private void showInstructionsDialog(String msg) {
    BaseDialogFragment dialog = new BaseDialogFragment();
    dialog.builder().setMessage(msg);
    dialog.show(getFragmentManager());
  }

  private boolean isHostOrProxyPref(Preference pref) {
    final String key = pref.getKey();
    return key.equals(getString(R.string.pref_key_host))
      || key.equals(getString(R.string.pref_key_outbound_proxy));
  }

  /**
   * Shared listener for host, username, password and caller ID. The key is marked pending before
   * validation; a non-empty host or proxy value, with spaces removed, must pass FqdnValidator,
   * while an empty value is accepted. Returning false rejects the value so the preference keeps
   * its old one, and the key is unmarked if this call was what marked it.
   */
  @Override
  public boolean onPreferenceChange(Preference pref, Object newValue) {
    boolean valid = true;
    final String newValueStr = (String) newValue;
    final String key = pref.getKey();
    // remember whether the key was already pending, so a rejected value can be undone
    final boolean wasChanged = pendingKeys.contains(key);
    pendingKeys.add(key); // track change

    if (!TextUtils.isEmpty(newValueStr) && isHostOrProxyPref(pref)) {
      final String hostname = ((String)newValue).trim().replace(" ", "");
      if (!FqdnValidator.isValid(hostname)) {
        AppUtils.showToast(R.string.toast_invalid_fqdn);
        valid = false;
        if (!wasChanged) {
          pendingKeys.remove(key);
        }
      }
    }

    return valid;
  }
}
