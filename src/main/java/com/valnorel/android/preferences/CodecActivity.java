/*
 * Lets the user switch codecs on or off and reorder them, for audio or video, for one account or
 * for the general settings. The "codec_type" extra picks the list. getAudioCodecs and
 * getVideoCodecs load it from a parcel extra, from an account, or from the general table, and IAX
 * accounts see only a filtered base set. Checkbox clicks and drag-and-drop edit the adapter's
 * items in place and set the audioChanged and orderChanged flags. Back and the up arrow both go
 * through applyAndFinish. It either returns the edited list to the caller as a parcel or writes it
 * to the database through save.
 */
package com.valnorel.android.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.context.database.model.ParcelEntry;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.TouchListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import valnorel.AccountCodecBase;
import valnorel.AccountCodecTable;
import valnorel.AccountDatabase;
import valnorel.AppUtils;
import valnorel.Codec;
import valnorel.DropListener;
import valnorel.FeatureFlags;
import valnorel.Log2;
import valnorel.ParcelCodec;
import valnorel.ParcelMeta;
import valnorel.Protocol;
import valnorel.ServiceException;
import valnorel.ThemeHelper;
import valnorel.ThemedActivity;
import valnorel.UiHelper;
import valnorel.VoipContext;

/**
 * @class CodecActivity<br>
 * @brief Screen for enabling and ordering the audio or video codecs
 */
public class CodecActivity extends ThemedActivity {

	private AccountDatabase codecManager;
	private CodecAdapter codecAdapter;
	/**
	 * Evaluated once when the class loads, so a later change to the debug level does not turn this
	 * screen's logging on or off.
	 */
	private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;

	/**
	 * @var featureCodecs<br>
	 *      goldCodecs
	 */
	private static List<String> goldCodecs = new ArrayList<String>() {
		{
			// Locked rows with these encodings open the gold upgrade dialog when upgrade prompts
			// are enabled.
			add("CODEC_OPUS_WIDE");
			add("CODEC_G722");
			add("CODEC_G726");
			add("CODEC_SPEEX_WIDE");
			add("CODEC_SPEEX_ULTRA");
			add("CODEC_OPUS_NARROW");
			add("CODEC_OPUS_SUPER");
			add("CODEC_OPUS_FULL");
		}
	};

	private static List<String> featureCodecs = new ArrayList<String>() {
		{
			// Locked rows with these encodings open the individual feature dialog instead.
			add("CODEC_G729");
			add("CODEC_H264");
		}
	};

	private static List<String> advancedCodecs = new ArrayList<String>() {
		{
			// Holds the same entries as goldCodecs. filterIaxCodecs uses this list to pick the
			// codecs set aside for IAX accounts.
			add("CODEC_OPUS_WIDE");
			add("CODEC_G722");
			add("CODEC_G726");
			add("CODEC_SPEEX_WIDE");
			add("CODEC_SPEEX_ULTRA");
			add("CODEC_OPUS_NARROW");
			add("CODEC_OPUS_SUPER");
			add("CODEC_OPUS_FULL");
		}
	};

	private static List<String> baseCodecs = new ArrayList<String>() {
		{
			// The only encodings shown to IAX accounts; filterIaxCodecs keeps them in the order
			// they arrive, not the order listed here.
			add("CODEC_GSM");
			add("CODEC_PCMU");
			add("CODEC_PCMA");
			add("CODEC_G729");
			add("CODEC_SPEEX_NARROW");
			add("CODEC_iLBC_30");
		}
	};

	/**
	 * @var audioChanged<br>
	 *      orderChanged
	 */
	private boolean audioChanged = false;
	/**
	 * audioChanged is set by any checkbox click and orderChanged by any drop; hasChanges combines
	 * the two.
	 */
	private boolean orderChanged = false;
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codec_list);
		codecManager = AccountDatabase.getInstance();

		TouchListView codecList = (TouchListView) findViewById(R.id.codec_list);

		final Intent intent = getIntent();

		// finish only schedules the close, so the code below still runs. The ternary guard on
		// codecType keeps it from dereferencing a null intent.
		if (intent == null) {
			finish();
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		ThemeHelper.setupHomeUpIndicator(getSupportActionBar(),this);

		final String codecType = (intent != null) ? intent.getStringExtra("codec_type") : null;
		if (codecType == null) {
			finish();
		} else {
			if (codecType.equals("audio_codec")) {
				setTitle(getString(R.string.config_label_audio));
			} else if (codecType.equals("video_codec")) {
				setTitle(getString(R.string.config_label_video));
			}

			if (codecType.equals("audio_codec")) {
				final List<Codec> codecs = getAudioCodecs(intent);
				codecAdapter = new CodecAdapter(getApplicationContext(), R.layout.codec_list_item, R.id.codecItemNameId, codecs);
				codecList.setAdapter(codecAdapter);
			}
			if (codecType.equals("video_codec")) {
				final List<Codec> codecs = getVideoCodecs(intent);
				codecAdapter = new CodecAdapter(getApplicationContext(), R.layout.codec_list_item, R.id.codecItemNameId, codecs);
				codecList.setAdapter(codecAdapter);
			}

			// Drops on the list go to dragListener, which moves the item inside the adapter.
			codecList.setDropListener(dragListener);
			
			if (DBG) Log2.log("CodecActivity", "onCreate");
		}
	}

	public DropListener dragListener = new DropListener() {
		@Override
		public void onDrop(int from, int to) {
			// Remove-then-insert means to indexes the shortened list, e.g. dragging A from 0 to 2
			// in [A,B,C,D] gives [B,C,A,D].
			final AccountCodecBase x = (AccountCodecBase) codecAdapter.getItem(from);
			codecAdapter.remove(x);
			codecAdapter.insert(x, to);

			orderChanged = true;
		}
	};

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// Back goes through applyAndFinish so edits are saved or returned before the screen
		// closes.
		applyAndFinish();
	}

	public class CodecAdapter extends ArrayAdapter<Codec> {

		public CodecAdapter(Context context, int resource, int textViewResourceId, List<Codec> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call, so no listener bound to an earlier position
			// stays on the row.
			final View rowView = inflater.inflate(R.layout.codec_list_item, parent, false);

			final AccountCodecBase codec = (AccountCodecBase) this.getItem(position);
			final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.codecItemIsActiveId);
			final TextView nameText = (TextView) rowView.findViewById(R.id.codecItemNameId);
			final ImageView lock = (ImageView) rowView.findViewById(R.id.codec_lock);
			RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.codec_item_row_id);

			// set the checkbox according to which codec is enabled
			if (codec.active) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			nameText.setText(codec.name);

			
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Writes straight into the Codec object the adapter holds, which save and
					// applyAndFinish later read.
					codec.active = checkBox.isChecked();
					audioChanged = true;
				}
			});

			nameText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the name toggles the box only for enabled codecs, and performClick
					// also runs the checkbox listener above.
					if (codec.enabled) {
						checkBox.performClick();
					}
				}
			});
			
			// Disabled codecs show a lock and hide their checkbox, so they cannot be switched on
			// from this screen.
			if (codec.enabled) {
				lock.setVisibility(View.GONE);
			} else {

				lock.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.GONE);

				// With upgrade prompts on, tapping the name of a locked gold or feature codec
				// opens a dialog instead. needsRefresh then makes onResume reload the list.
				if (FeatureFlags.isUpgradePromptEnabled()) {

					if (goldCodecs.contains(codec.encoding)) {
						nameText.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String dialogTitle = getString(R.string.get_valnorel_gold_dialog_title).toUpperCase();
								String displayedText = getString(R.string.get_valnorel_gold_dialog_message);
								UiHelper.showMessageDialog(CodecActivity.this, dialogTitle, displayedText);
								needsRefresh = true;
							}
						});
					}

					if (featureCodecs.contains(codec.encoding)) {
						nameText.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String dialogTitle = getString(R.string.get_individual_feature_dialog_title).toUpperCase();
								String displayedText = getString(R.string.get_individual_feature_dialog_message);

								UiHelper.showMessageDialog(CodecActivity.this, dialogTitle, displayedText);
								needsRefresh = true;
							}
						});
					}

				}
			}

			return rowView;
		}
	}

	/**
	 * @var needsRefresh
	 */
	private boolean needsRefresh = false;

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		if (DBG) {
			Log2.log("CodecActivity", "onResume");
			Log2.log("CodecActivity", "Should update the view: " + needsRefresh);
		}
		// Reloads the list from the same source onCreate used, then clears the flag so later
		// resumes do not reload again.
		if (needsRefresh) {
			Intent intent = getIntent();
			if (intent != null && intent.hasExtra("codec_type")) {

				final String codecType = intent.getStringExtra("codec_type");
				List<Codec> newCodecs = null;
				if (codecType.equals("audio_codec")) {
					newCodecs = getAudioCodecs(intent);
				}
				if (codecType.equals("video_codec")) {
					newCodecs = getVideoCodecs(intent);
				}

				// Stays null for any type other than audio_codec or video_codec, leaving the
				// adapter untouched.
				if (newCodecs != null) {
					codecAdapter.clear();
					codecAdapter.addAll(newCodecs);
					codecAdapter.notifyDataSetChanged();
				}
			}

			needsRefresh = false;
		}
	}

	public void save() {
		int codecs_count = codecAdapter.getCount();

		for (int i = 0; i < codecs_count; i++) {
			Codec codec = codecAdapter.getItem(i);
			// Order is one-based by list position, e.g. the third row is stored with order 3.
			codec.order = i + 1;

			// A failed update is only logged, and the remaining codecs are still written.
			if (!codecManager.updateCodec((AccountCodecBase) codec, "general_codec", "codec_id")) {
				Log2.log("CodecActivity", "Cannot update codec!");
			}
		}

		VoipContext voipContext = VoipContext.getInstance();

		try {

			// The engine reloads settings and codecs after the rows change. finish sits in
			// finally, so the screen closes even when this throws ServiceException.
			voipContext.applySettings();
			voipContext.initCodecs();
		} catch (ServiceException e) {
			AppUtils.logException("CodecActivity", e);
		} finally {
			finish();
		}
	}

	/**
	 * @var iaxExtraCodecs
	 */
	private List<Codec> iaxExtraCodecs = new ArrayList<>();


	public boolean hasChanges() {
		int codecs_count = codecAdapter.getCount();
		boolean atLeastOneActive = false;

		for (int i = 0; i < codecs_count; i++) {
			Codec codec = codecAdapter.getItem(i);
			// Only codecs that are both active and enabled count as usable.
			atLeastOneActive |= codec.active && codec.enabled;
		}

		// & binds tighter than |, so this reads (audioChanged and a usable codec) or orderChanged.
		// A pure reorder counts even with every codec off, but unchecking every codec without a
		// reorder counts as no change.
		return audioChanged & atLeastOneActive | orderChanged;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			applyAndFinish();
			retVal = false;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DBG) Log2.log("CodecActivity", "onDestroy");
	}

	private List<Codec> getAudioCodecs(Intent intent) {

		final List<Codec> codecs;
		// Source priority is a codec list parcel in the intent, then the given account's codecs,
		// then the general codecs.
		if (intent.hasExtra("com.voxsun.www.ui.CodecActivity.CodecEntryList")) {
            final ParcelEntry cEntry = intent.getParcelableExtra("com.voxsun.www.ui.CodecActivity.CodecEntryList");
            codecs = cEntry.getEntries();
		} else if (intent.hasExtra("account_id")) {
			final int accountId = intent.getIntExtra("account_id", -1);
			codecs = codecManager.getAudioCodecsForAccount(accountId);
		} else {
			codecs = codecManager.getGeneralAudioCodecs();
		}

		// Only the audio list is filtered for IAX accounts; getVideoCodecs has no such step.
		if (intent.hasExtra("account_type") && intent.getStringExtra("account_type").equals(Protocol.PROTO_IAX.toString())) {
			return filterIaxCodecs(codecs);
		}

		return codecs;
	}

	private List<Codec> getVideoCodecs(Intent intent) {
		final List<Codec> codecs;
		if (intent.hasExtra("com.voxsun.www.ui.CodecActivity.CodecEntryList")) {
			final ParcelEntry cEntry = intent.getParcelableExtra("com.voxsun.www.ui.CodecActivity.CodecEntryList");
			codecs = cEntry.getEntries();
		} else if (intent.hasExtra("account_id")) {
			final int accountId = intent.getIntExtra("account_id", -1);
			codecs = codecManager.getVideoCodecsForAccount(accountId);
		} else {
			codecs = codecManager.getGeneralVideoCodecs();
		}
		return codecs;
	}

	/**
	 * Keeps only the base codecs for display and collects the advanced ones
	 * so they can be appended when saving.
	 */
	private List<Codec> filterIaxCodecs(List<Codec> codecs) {
		final List<Codec> filtered = new ArrayList<>();
		// Cleared on each call so that extras from an earlier load are not appended twice when
		// saving.
		iaxExtraCodecs.clear();
		for(int i = 0; i < codecs.size(); i++) {
			for(int j = 0; j < baseCodecs.size(); j++) {
				if(codecs.get(i).encoding.equals(baseCodecs.get(j))) {
					// e.g. input [PCMU, OPUS_WIDE, H264] gives filtered [PCMU] and extras
					// [OPUS_WIDE]. H264 is in neither list, so it is dropped from both.
					filtered.add(codecs.get(i));
				}
			}
		}
		for(int i = 0; i < codecs.size(); i++) {
			for(int j = 0; j < advancedCodecs.size(); j++) {
				if(codecs.get(i).encoding.equals(advancedCodecs.get(j))) {
					iaxExtraCodecs.add(codecs.get(i));
				}
			}
		}

		return filtered;
	}

	private void applyAndFinish() {
		if (hasChanges()) {
			final Intent intent = getIntent();
			// With an account_id, the caller gets the edited list back as a parcel in the result
			// intent. Without one, the general codecs are written to the database by save.
			if (intent.hasExtra("account_id")) {
				final ParcelEntry cEntry = new ParcelEntry();
				String codecType = intent.getStringExtra("codec_type");
				if (codecType.equals("audio_codec")) {
					int codecnr = codecAdapter.getCount();
							for (int i = 0; i < codecnr; i++) {
								ParcelCodec codec = toCodecEntry(codecAdapter.getItem(i));
								codec.order = i + 1;
								cEntry.addEntry(codec);
							}
					if(intent.hasExtra("account_type") && intent.getStringExtra("account_type").equals(Protocol.PROTO_IAX.toString())) {
						// Extras hidden from IAX accounts are appended after the visible rows,
						// e.g. six visible codecs and two extras give the extras orders 7 and 8.
						int orderValue = codecnr + 1;
						for(int i = 0; i < iaxExtraCodecs.size(); i++) {
							ParcelCodec extraCodec = toCodecEntry(iaxExtraCodecs.get(i));
							extraCodec.order = orderValue;
							cEntry.addEntry(extraCodec);
							orderValue++;
						}
							}
						}
					else
					{
						// The video list is returned as account codec rows instead of parcel
						// codecs, with the same one-based order.
						int codecnr = codecAdapter.getCount();
						for (int i = 0; i < codecnr; i++) {
							AccountCodecTable.AccountCodecRow acodec = toAccountCodec(codecAdapter.getItem(i));
							acodec.order = i + 1;
							cEntry.addEntry(acodec);
						}
					}

				// Uses the key that getAudioCodecs and getVideoCodecs check first, so the returned
				// intent can rebuild this exact list.
				intent.putExtra("com.voxsun.www.ui.CodecActivity.CodecEntryList", cEntry);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				save();
			}
		} else {
			// With no changes, the screen closes without setting a result.
			finish();
		}
	}

	private ParcelCodec toCodecEntry(Codec acodec) {
		// Copies every field; the order copied here is overwritten by the callers in
		// applyAndFinish.
		ParcelCodec codec = new ParcelCodec(Objects.requireNonNull(new ParcelMeta()));

		codec.accountId = acodec.accountId;
		codec.payloadType = acodec.payloadType;
		codec.mimeType = acodec.mimeType;
		codec.encoding = acodec.encoding;
		codec.active = acodec.active;
		codec.enabled = acodec.enabled;
		codec.name = acodec.name;
		codec.order = acodec.order;

		return codec;
	}

	private AccountCodecTable.AccountCodecRow toAccountCodec(Codec codec) {
		AccountCodecTable acTable = new AccountCodecTable();
		// AccountCodecRow is an inner class, so it can only be created from an AccountCodecTable
		// instance.
		AccountCodecTable.AccountCodecRow result = acTable.new AccountCodecRow();

		result.accountId = codec.accountId;
		result.payloadType = codec.payloadType;
		result.mimeType = codec.mimeType;
		result.encoding = codec.encoding;
		result.active = codec.active;
		result.enabled = codec.enabled;
		result.name = codec.name;
		result.order = codec.order;

		return result;
	}
}
