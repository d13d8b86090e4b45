/*
 * Shows a checkbox that turns call recording on or off, plus a list of recorded call files found
 * in the app's recordings folder. onCreate reads the "call_recording" flag into the checkbox.
 * loadRecordings then attaches the adapter and fills the shared recordingNames list with matching
 * file names. The adapter, both row buttons and the delete dialog all work on that same list by
 * position. Checkbox clicks write the flag back through one editor that is kept for the life of
 * the screen.
 */
package com.valnorel.android.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnorel.DeleteCallRecordDialog;
import valnorel.DialogFragmentBase;
import valnorel.ThemeHelper;
import valnorel.ThemedActivity;
import valnorel.ToastUtils;

/**
 * @file CallRecordingPreference.java 
 * @brief Screen for the call recording setting and the list of recorded calls
 */
public class CallRecordingPreference extends ThemedActivity implements View.OnClickListener {

	/**
	 * @var recordAllCheckBox<br>
	 * 		recordingList<br>
	 * 		recordingAdapter<br>
	 * 		recordingNames<br>
	 * 		recordingDir<br>
	 * 		app<br>
	 *  	prefs<br>
	 * 		prefsEditor<br>	
	 *      Objects to show and save the call recording settings
	 */
	private CheckBox recordAllCheckBox;
	private ListView recordingList;
	private RecordingAdapter recordingAdapter;
	private List<String> recordingNames = new ArrayList<String>();
	/**
	 * Resolved once when the activity object is constructed, before onCreate, so the list, play
	 * and send actions all use this one folder.
	 */
	private File recordingDir = new File(ValnorelApp.getCallRecordingsDir());
	private ValnorelApp app = ValnorelApp.getInstance();
	private SharedPreferences prefs = app.getPrefs();
	/**
	 * One editor is reused for every checkbox click, and each put is followed by apply, which
	 * saves without blocking the UI thread.
	 */
	private SharedPreferences.Editor prefsEditor = prefs.edit();

	/**
	 * @brief Shows the dialog for deleting a recorded call
	 * @param position position of the selected recording in the list
	 */
	public void showDeleteDialog(int position) {
	    // The dialog gets the live name list, adapter and folder rather than a single name, along
	    // with the position that was long-pressed.
	    DialogFragmentBase dialog = new DeleteCallRecordDialog(recordingNames, recordingAdapter, position, recordingDir);
		dialog.builder().setPositiveButton(getString(R.string.delete_recorded_file)).setNegativeButton(getString(R.string.button_cancel));
	    dialog.show(getFragmentManager());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean telemetry = true;
		// The up arrow closes the screen and reports the item as handled; every other item goes to
		// the base class.
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			telemetry = true;
			break;
		}

		default: {
			telemetry = super.onOptionsItemSelected(item);
		}
		}
		return telemetry;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.call_recording);
		recordAllCheckBox = (CheckBox) findViewById(R.id.record_all_calls_checkbox);

		recordAllCheckBox.setOnClickListener(this);
		
		recordingList = new ListView(this);
		recordingList = (ListView) findViewById(android.R.id.list);

		// The stored flag defaults to false, so the box starts unchecked until recording has been
		// turned on once.
		if (prefs.getBoolean("call_recording", false)) {
			recordAllCheckBox.setChecked(true);
		} else {
			recordAllCheckBox.setChecked(false);
		}
		// Must run after recordingList is looked up, since it sets the adapter and the long-click
		// listener on that view.
		loadRecordings();
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		ThemeHelper.setupHomeUpIndicator(getSupportActionBar(), this);
	}
	
	/**
	 * @brief This function runs through the recordings folder looking for recordings 
	 * 		 and saving their names
	 * @return void
	 */
	private void loadRecordings() {

		recordingAdapter = new RecordingAdapter(this, recordingNames);
		
		// The adapter reads recordingNames directly, so names added further down are counted by
		// getCount even though they arrive after setAdapter.
		recordingList.setAdapter(recordingAdapter);
		recordingList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				showDeleteDialog(arg2);
				return false;
			}
		});
		
		// listFiles returns null when the folder does not exist or cannot be read, and in that
		// case the list stays empty.
		if (recordingDir.listFiles() != null) {
			for (File file : recordingDir.listFiles()) {
				// Keeps only names that contain "Call_" anywhere, e.g. "Call_123.wav" is listed
				// while "notes.txt" is skipped.
				if (file.getName().contains("Call_")) {
					recordingNames.add(file.getName());
				}

			}
		}
	}

	/**
	 * @brief This method is connected to the recordAllCheckBox so when it's checked/unchecked 
	 * 		 the setting is recorded inside the shared preferences
	 */
	@Override
	public void onClick(View v) {
		// Copies the checkbox state into the same "call_recording" key that onCreate reads.
		boolean currentStatus = recordAllCheckBox.isChecked();
		if (currentStatus == true) {
			prefsEditor.putBoolean("call_recording", true);
			prefsEditor.apply();

		} else {
			prefsEditor.putBoolean("call_recording", false);
			prefsEditor.apply();
		}
	}

	/**
	 * @class RecordingAdapter
	 * @brief This class is used as the adapter of the recordings in the UI
	 */
	class RecordingAdapter extends ArrayAdapter<Object> {

		/**
		 * The items argument is not stored, and every count and lookup goes to the outer
		 * recordingNames list instead.
		 */
		public RecordingAdapter(Context context, List<String> items) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			return recordingNames.size();
		}

		@Override
		public Object getItem(int arg0) {
			return getRecordingName(arg0);
		}

		public String getRecordingName(int position) {
			return recordingNames.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			RecordingViewHolder holder;

			if (convertView == null) {

				// A row is inflated only when no recycled view is passed in, and the holder stored
				// as the tag saves the three lookups on reuse.
				convertView = getLayoutInflater().inflate(R.layout.recorded_calls_item, null);

				holder = new RecordingViewHolder();

				holder.position = position;
				holder.sendButton = (ImageView) convertView.findViewById(R.id.imageButton_send_recording);
				holder.playButton = (ImageView) convertView.findViewById(R.id.imageButton_play_recording);
				holder.nameText = (TextView) convertView.findViewById(R.id.recorded_call_name);

				convertView.setTag(holder);

			} else {
				holder = (RecordingViewHolder) convertView.getTag();
			}
			// The text and both click listeners are set on every bind, because a recycled row may
			// have shown a different recording.
			holder.nameText.setText(recordingNames.get(position));
			
			holder.sendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					mailIntent.setType("message/rfc822");
					mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.call_recording));
					// getItemAtPosition goes through getItem, so this is the same name as
					// recordingNames.get(position), resolved inside the recordings folder.
					File file = new File(recordingDir, (String) recordingList.getItemAtPosition(position));

					// A missing or unreadable file gets an error toast instead of an email without
					// an attachment.
					if (file.exists() && file.canRead()) {
						mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file));
						mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						try {
							// The chooser lists apps that accept a message/rfc822 send. With none
							// installed, the exception is turned into a toast.
							startActivity(Intent.createChooser(mailIntent, "Send mail..."));
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(app.getApplicationContext(), R.string.no_email_client, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(app.getApplicationContext(), R.string.attachment_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			holder.playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PackageManager manager = getPackageManager();
					Intent soundIntent = new Intent();
					soundIntent.setAction(android.content.Intent.ACTION_VIEW);
					File file = new File(recordingDir + "/" + recordingNames.get(position));
					
					soundIntent.setDataAndType(Uri.fromFile(file), "audio/*");
					// Checks first that some activity can view audio, because startActivity throws
					// when nothing matches.
					List<ResolveInfo> list = manager.queryIntentActivities(soundIntent, 0);
					
					if (list.size() > 0) {
						startActivity(soundIntent);
					} else {
						ToastUtils.showAppToast(R.string.no_app_to_handle_intent);
					}
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * @class RecordingViewHolder
	 * @brief This class is used as the view holder of the recordings in the UI
	 */
	public class RecordingViewHolder {
		
		/**
		 * Set only when the row is first inflated and not updated when the row is recycled; the
		 * click listeners use the position captured in getView instead.
		 */
		public int position;
		public ImageView sendButton;
		public ImageView playButton;
		public TextView nameText;

	}
}
