/*
 * Drives a screen that probes which connection profiles work for an account and lets the user pick
 * one. Each time the page becomes visible it takes credentials from the activity's intent or from
 * saved values, marks every profile untested and starts a DetectionTask. That task probes SIP on a
 * background thread and waits on a lock until probe callbacks signal it. It then tries an IAX
 * registration with a five-second limit. Results and checked flags live on the shared
 * ConnectionProfile constants; TransportAdapter renders them after publishProgress or
 * runOnUiThread refreshes. Once detection ends, the finish view reports the checked profile to
 * DetectionListener; skip cancels a running detection.
 */
package valnorel;

import android.support.annotation.Nullable;
import android.support.annotation.NonNull;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.login.DetectionProgressBar;
import com.valnorel.android.ui.login.LoginActivity;

public class DetectionFragment extends Fragment implements AdapterView.OnItemClickListener, SkipDialog.SkipDialogListener
{
	/**
	 * Debug logging gates: level 1 enables the DBG logs, and level 2 also enables the verbose
	 * ones.
	 */
	private static final boolean DBG = ValnorelApp.getDebugLevel() >= 1;
	private static final boolean verbose = ValnorelApp.getDebugLevel() >= 2;
	/**
	 * Intent extra keys read when the page becomes visible; a missing extra falls back to the
	 * saved login value or the optional-parameter value.
	 */
	static final String USERNAME_KEY = "DetectionFragment.username";
	static final String PASSWORD_KEY = "DetectionFragment.password";
	static final String HOSTNAME_KEY = "DetectionFragment.hostname";
	static final String OUTBOUND_PROXY_KEY = "DetectionFragment.outbound_proxy";
	static final String AUTHENTICATION_USERNAME_KEY = "DetectionFragment.authentication_username";
	/**
	 * Row order of the list, so a row position indexes this array directly. The checked flag and
	 * test result are stored on the enum constants themselves, so anything holding those constants
	 * shares them.
	 */
	private final ConnectionProfile[] transports = ConnectionProfile.values();
	private TextView messageView;
	private TextView finishText;
	private TextView skipView;
	private TransportAdapter transportAdapter;
	private DetectionListener listener;
	/**
	 * True from the task's onPreExecute until resetUi. It gates the finish and skip views and
	 * decides whether probe callbacks still update rows.
	 */
	private boolean detecting;
	/**
	 * Set once the user taps a row, so later probe results stop auto-checking a profile and stop
	 * animating processing rows.
	 */
	private boolean userPicked;
	private DetectionTask detectionTask;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if(DBG) Log2.log("DetectionFragment", "setUserVisibleHint isVisibleToUser="+ isVisibleToUser);

		// Each time the page is shown, a fresh detection starts from a clean state.
		if(isVisibleToUser == true) {
			resetState();
			String username = null;
			String password = null;
			String hostname = null;
			String outboundProxy = null;
			String authenticationUsername = null;
			boolean optionalChecked = OptionalParametersFragment.isOptionalChecked();
			Activity activity = getActivity();
			if(activity != null) {
				Intent intent = activity.getIntent();
				username = intent.getStringExtra(USERNAME_KEY);
				password = intent.getStringExtra(PASSWORD_KEY);
				hostname = intent.getStringExtra(HOSTNAME_KEY);
				// Proxy and authentication username are taken only when optional parameters are
				// enabled; otherwise they end up empty.
				if(optionalChecked) {
					outboundProxy = intent.getStringExtra(OUTBOUND_PROXY_KEY);
					authenticationUsername = intent.getStringExtra(AUTHENTICATION_USERNAME_KEY);
				}
			}

			// Extras win over saved values. For example, an intent with only a username extra
			// still uses the saved password and hostname.
			if(username == null) {
				username = LoginActivity.getSavedUsername();
			}
			if(password == null) {
				password = LoginActivity.getSavedPassword();
			}
			if(hostname == null) {
				hostname = LoginActivity.getSavedHostname();
			}
			if(outboundProxy == null && optionalChecked) {
				outboundProxy = OptionalParametersFragment.getOutboundProxy();
			}
			if(authenticationUsername == null && optionalChecked) {
				authenticationUsername = OptionalParametersFragment.getAuthenticationUsername();
			}
			// The optional values become empty strings rather than null before they reach
			// ProbeParams.
			if(outboundProxy == null) {
				outboundProxy = "";
			}
			if(authenticationUsername == null) {
				authenticationUsername = "";
			}

			if(listener != null) {
				listener.resetProbes();
			}
			// Wipes results from any earlier run, so every row starts untested before the new task
			// publishes progress.
			for (ConnectionProfile transport : transports) {
				transport.setTestResult(ProbeStatus.UNTESTED);
			}

			ProbeParams probeParams = new ProbeParams(username, password, hostname, outboundProxy, authenticationUsername);
			// A new task is built per visit, since an AsyncTask instance can be executed only
			// once.
			detectionTask = new DetectionTask();
			detectionTask.execute(probeParams);
			// These views stay null until onCreateView has run, so their visibility is adjusted
			// only once they exist.
			if(finishText != null) {
				finishText.setVisibility(View.GONE);
			}
			if(skipView != null) {
				skipView.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Leaving the page stops the detection (its probe's later reports are ignored), and the
			// next visit can auto-select a result again.
			if(detectionTask != null) {
				detectionTask.requestCancel();
			}
			userPicked = false;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if(verbose) Log2.log("DetectionFragment", "onCreateView");
		// Clears checked flags left on the shared constants before the list is bound.
		resetState();

		View ret = inflater.inflate(R.layout.detection_fragment, container, false);
		messageView = ViewUtils.findView(ret, R.id.textview_message_id);
		finishText = ViewUtils.findView(ret, R.id.textview_finish_id);
		finishText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Acts only after detection has ended, and reports every checked profile to the
				// listener.
				if(!detecting && (detectionTask == null || detectionTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
					for(ConnectionProfile transport : transports) {
						if(transport.isChecked()) {
							if(listener != null) {
								listener.onTransportChosen(transport);
							}
						}
					}
				}
			}
		});
		skipView = ViewUtils.findView(ret, R.id.textview_skip_id);
		skipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The confirmation dialog is offered only while a probe is running; afterwards the
				// skip view does nothing.
				if(detecting) {
					SkipDialog skipDialog = new SkipDialog(getContext(), DetectionFragment.this);
					skipDialog.show(getActivity().getFragmentManager());
				}
			}
		});
		ListView list = ViewUtils.findView(ret, R.id.listview_protocol_transport_id);
		transportAdapter = new TransportAdapter();
		list.setAdapter(transportAdapter);
		list.setOnItemClickListener(this);
		list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		return ret;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View relativeLayout = view.findViewById(R.id.detection_fragment);
		int backgroundColor = ContextCompat.getColor(getContext(), R.color.login_activity_background);
		relativeLayout.setBackgroundColor(backgroundColor);
	}

	public void setListener(DetectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Keeps a single checked profile by clearing all of them before checking the tapped row.
		for (ConnectionProfile connectionProfile : transports) {
			connectionProfile.setChecked(false);
		}
		transports[position].setChecked(true);
		transportAdapter.notifyDataSetChanged();
		// Marks the choice as the user's, so later found results leave it alone.
		userPicked = true;
		// During detection the finish view stays hidden until resetUi runs.
		if(!detecting) {
			showFinishText();
			skipView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSkipConfirmed() {
		if(verbose) Log2.log("DetectionFragment", "Skip dialog yes");
		// Cancelling ends the background run, after which onCancelled resets the UI.
		if(detectionTask != null) {
			detectionTask.requestCancel();
		}
		transportAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSkipDeclined() {
		if(verbose) Log2.log("DetectionFragment", "Skip dialog no");
	}

	private void resetState() {
		if(verbose) Log2.log("DetectionFragment", "init");
		for (ConnectionProfile connectionProfile : transports)
		{
			connectionProfile.setChecked(false);
		}
	}

	private void showFinishText() {
		finishText.setVisibility(View.VISIBLE);
	}

	/**
	 * Carries the account values to the background task as its single AsyncTask argument.
	 */
	class ProbeParams
	{
		private final String username;
		private final String password;
		private final String hostname;
		private String outboundProxy;
		private String authenticationUsername;

		private ProbeParams(@NonNull String username, @NonNull String password, @NonNull String hostname, @NonNull String outboundProxy, @NonNull String authenticationUsername)
		{
			this.username = username;
			this.password = password;
			this.hostname = hostname;
			this.outboundProxy = outboundProxy;
			this.authenticationUsername = authenticationUsername;
		}

		public String getUsername()
		{
			return username;
		}

		public String getPassword()
		{
			return password;
		}

		public String getHostname()
		{
			return hostname;
		}

		String getOutboundProxy()
		{
			return outboundProxy;
		}

		String getAuthenticationUsername()
		{
			return authenticationUsername;
		}
	}

	/**
	 * Runs one detection pass: a SIP probe, then an IAX registration, each awaited on lock.
	 * Callbacks arrive on other threads and update shared ConnectionProfile state; publishProgress
	 * and runOnUiThread carry those changes to the list.
	 */
	class DetectionTask extends AsyncTask<ProbeParams, ConnectionProfile, Void> implements ProbeSipTransport.ProbeListener, VoipContext.CallEventListener
	{
		// Signalled by the probe and registration callbacks to wake up the background thread
		private final Object lock = new Object();
		// Set under lock with each notify, so a wake-up sent before the wait begins is not lost
		private boolean signalled = false;
		/**
		 * Id of the IAX test user created by tryIax; registration callbacks for any other user are
		 * ignored.
		 */
		private int userId;
		private ProbeParams params;
		/**
		 * Written by onProbeSuccess before it signals the lock, so the background thread sees the
		 * value after its wait. It stays unknown when no SIP transport succeeded.
		 */
		private TransportType transportType = TransportType.E_TRANSPORT_UNKNOWN;
		/**
		 * Volatile because registration callbacks set it on another thread, and runProbes reads it
		 * after the IAX wait.
		 */
		private volatile boolean registered = false;
		/**
		 * Last probe stage seen by onProbeState, kept so that stage can be closed out when the
		 * next one begins.
		 */
		private ProbeType probeState = ProbeType.E_PROBE_UNKNOWN;

		private DetectionTask() {
		}

		@Override
		protected Void doInBackground(ProbeParams... args) {
			return runProbes(args);
		}

		@Override
		protected void onCancelled(Void aVoid) {
			onCancelledCleanup(aVoid);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			finish2(aVoid);
		}

		@Override
		protected void onProgressUpdate(ConnectionProfile... values) {
			publishStatus(values);
		}

		@Override
		public void onCallStarted(int userId) {
			if(DBG) Log2.log("DetectionFragment", Log2.format("onUserRegistered userId=%d", userId));
			// The registration only tests reachability, so the user is unregistered at once and
			// the waiting thread is released.
			if(this.userId == userId) {
				registered = true;
				unregisterAndNotify();
			}
		}

		@Override
		public void onCallEnded(int userId) {
			if(DBG) Log2.log("DetectionFragment", Log2.format("onUserUnregistered userId=%d", userId));
			VoipContext voipContext = VoipContext.getInstance();
			try {
				// A failure to remove the session is ignored.
				voipContext.onSessionRemoved(userId);
			}
			catch (ServiceException ignored) {
			}
		}

		@Override
		public void onError(int userId, Q931Message appData) {
			if(DBG) Log2.log("DetectionFragment", Log2.format("onUserRegistrationFailure userId=%d q931Message=%s", userId, appData));

			// A registration failure for the test user ends the IAX wait with registered false.
			if(this.userId == userId) {
				onRetryTimeout();
			}
		}

		@Override
		public void onCallCause(int userId, int seconds) {
			if(DBG) Log2.log("DetectionFragment", Log2.format("onUserRegistrationRetrying userId=%d retrySeconds=%d", userId, seconds));
		}

		@Override
		public void onProbeError(ProbeType currentState, Q931Message q931Message) {
			if(DBG) Log2.log("DetectionFragment", Log2.format("onProbeError currentState=%s q931Message=%s", currentState, q931Message));
			// Ignored once detection has stopped or the task was cancelled, so a stale probe can't
			// rewrite rows.
			if(detecting && !isCancelled()) {
				setProbeState(currentState, ProbeStatus.NOT_FOUND);
				notifyUiChanged();
			}
		}

		@Override
		public void onProbeState(ProbeType newState) {
			if(DBG) Log2.log("DetectionFragment", Log2.format("onProbeState newState=%s", newState));

			if(detecting && !isCancelled()) {
				// Example: if stage A was running and stage B arrives, A's profile moves from
				// PROCESSING to NOT_FOUND unless a success already changed it, and B is then shown
				// as PROCESSING.
				if(!probeState.equals(newState)) {
					// The previous probe stage ended without success
					try {
						ConnectionProfile connectionProfile = ConnectionProfile.fromProbeType(probeState);
						if(connectionProfile.getTestResult().equals(ProbeStatus.PROCESSING)) {
							setProbeState(probeState, ProbeStatus.NOT_FOUND);
						}
					}
					catch (ConnectionProfile.UnknownProfileException ignored) {
					}
					probeState = newState;
				}
				setProbeState(newState, ProbeStatus.PROCESSING);
				notifyUiChanged();
			}
		}

		@Override
		public void onProbeSuccess(TransportType transportType) {
			if(DBG) Log2.log("DetectionFragment", Log2.format("onProbeSuccess transportType=%s", transportType));

			// Only the background thread's wait needs waking here; markFoundTransport updates the
			// row afterwards.
			if(detecting) {
				this.transportType = transportType;
				synchronized (lock) {
					signalled = true;
					lock.notify();
				}
			}
		}

		@Override
		public void onProbeFailed(Q931Message q931Message) {
			if(DBG) Log2.log("DetectionFragment", Log2.format("onProbeFailed q931Message=%s", q931Message));
			// The wait is signalled even when the task is cancelled, so the waiting thread can
			// leave.
			if(!isCancelled()) {
				markAllNotFound();
			}
			synchronized (lock) {
				signalled = true;
				lock.notify();
			}
		}

		protected Void runProbes(ProbeParams... args) {
			// Only the first argument is used.
			params = args[0];
			try {
				if (!isCancelled()) {
					boolean success = trySip();
					if(DBG) Log2.log("DetectionFragment", "tryTransport - " + success);
					if(success) {
						synchronized (lock) {
							// Looping on signalled instead of a single wait keeps a notify that
							// arrived earlier, and a spurious wake-up can't end the wait.
							while(!signalled) {
								lock.wait();
							}
							signalled = false;
						}
						// requestCancel also signals, so a cancelled wait lands here and returns
						// without touching rows.
						if(isCancelled()) {
							return null;
						}
						markFoundTransport();
					}
					else {
						// trySip returned false, so no probe callback will come and the SIP rows
						// are closed right away.
						markAllNotFound();
					}

					// Drops any signal left over from the SIP stage before the IAX wait begins.
					synchronized (lock) {
						signalled = false;
					}
					// IAX is tried even when SIP succeeded, so both kinds of profile get a result.
					success = tryIax();
					if(DBG) Log2.log("DetectionFragment", "tryIax - " + success);
					if(success) {
						// Released by a registration callback or by ResetTimer after five seconds,
						// whichever comes first.
						synchronized (lock) {
							while(!signalled) {
								lock.wait();
							}
							signalled = false;
						}
						if (isCancelled()) {
							return null;
						}
					}
					// IAX is auto-checked only when no SIP transport was found and the user hasn't
					// picked a row, so a SIP result takes priority.
					if(registered) {
						ConnectionProfile.IAX_UPD.setTestResult(ProbeStatus.FOUND);
						if(transportType.equals(TransportType.E_TRANSPORT_UNKNOWN) && !userPicked) {
							ConnectionProfile.IAX_UPD.markCheckedIfFound();
						}
					}
					else {
						ConnectionProfile.IAX_UPD.setTestResult(ProbeStatus.NOT_FOUND);
					}
					publishProgress(ConnectionProfile.IAX_UPD);
				}
			}
			catch (InterruptedException ex) {
				if(DBG) Log2.log("DetectionFragment", Log2.format("InterruptedException - %s", ex.getMessage()));
				// cancel(true) interrupts this thread while it waits. Rows still processing are
				// closed, and the UI is reset on the main thread.
				markProcessingNotFound();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetUi();
					}
				});
			}
			return null;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work starts, so detecting is already
			// true when the first probe callback arrives.
			detecting = true;
		}

		/**
		 * On normal completion, detection stops, finish appears if a row is checked, and the rows
		 * are redrawn.
		 */
		protected void finish2(Void x) {
			resetUi();
			transportAdapter.notifyDataSetChanged();
		}

		protected void publishStatus(ConnectionProfile... values) {
			if(DBG) Log2.log("DetectionFragment", "onProgressUpdate");
			transportAdapter.notifyDataSetChanged();
		}

		protected void onCancelledCleanup(Void aVoid) {
			resetUi();
		}

		void requestCancel() {
			if(DBG) Log2.log("DetectionFragment", "requestCancel");
			// Besides interrupting the background thread, setting the signal releases its wait
			// loop, so the thread can see isCancelled and return.
			cancel(true);
			synchronized (lock) {
				signalled = true;
				lock.notify();
			}
		}

		/**
		 * Handles a failure like the timeout: registered is false, the user is unregistered and
		 * the waiting thread is released.
		 */
		private void onRetryTimeout() {
			registered = false;
			unregisterAndNotify();
		}

		/**
		 * Runs on the background thread, so each change posts a list refresh to the UI thread.
		 */
		private void markProcessingNotFound() {
			for (ConnectionProfile transport : transports) {
				if(transport.getTestResult().equals(ProbeStatus.PROCESSING)) {
					transport.setTestResult(ProbeStatus.NOT_FOUND);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							transportAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}

		private boolean anyTransportChecked() {
			boolean ret = false;
			for (ConnectionProfile transport : transports) {
				if (transport.isChecked()) {
					ret = true;
					break;
				}
			}
			return ret;
		}

		/**
		 * Touches views, so callers reach it through onPostExecute, onCancelled or runOnUiThread.
		 */
		private void resetUi() {
			detecting = false;
			messageView.setText(R.string.detection_fragment_message_please_choose);
			// Finish appears only when some profile is checked, whether it was auto-selected or
			// picked.
			if(anyTransportChecked()) {
				showFinishText();
			}
			skipView.setVisibility(View.GONE);
		}

		/**
		 * Closes all three SIP rows at once; publishProgress refreshes the list on the UI thread.
		 */
		private void markAllNotFound() {
			ConnectionProfile.SIP_TLS.setTestResult(ProbeStatus.NOT_FOUND);
			ConnectionProfile.SIP_TCP.setTestResult(ProbeStatus.NOT_FOUND);
			ConnectionProfile.SIP_UDP.setTestResult(ProbeStatus.NOT_FOUND);
			publishProgress(ConnectionProfile.SIP_TLS, ConnectionProfile.SIP_TCP, ConnectionProfile.SIP_UDP);
		}

		private void markFoundTransport() {
			ConnectionProfile connectionProfile = null;
			ProbeStatus probeStatus = null;
			// TLS is flagged as recommended, while TCP and UDP are plain finds; for example,
			// E_TRANSPORT_UDP gives SIP_UDP the status FOUND. Any other type, including unknown,
			// changes nothing.
			switch(transportType) {
				case E_TRANSPORT_TLS:
					probeStatus = ProbeStatus.FOUND_RECOMMENDED;
					connectionProfile = ConnectionProfile.SIP_TLS;
					break;
				case E_TRANSPORT_TCP:
					probeStatus = ProbeStatus.FOUND;
					connectionProfile = ConnectionProfile.SIP_TCP;
					break;
				case E_TRANSPORT_UDP:
					probeStatus = ProbeStatus.FOUND;
					connectionProfile = ConnectionProfile.SIP_UDP;
					break;
			}
			if(connectionProfile != null) {
				connectionProfile.setTestResult(probeStatus);
				// Auto-selects the found transport unless the user already chose a row.
				if(!userPicked) {
					connectionProfile.markCheckedIfFound();
				}
				publishProgress(connectionProfile);
			}
		}

		private boolean tryIax() {
			boolean ret = false;
			VoipContext voipContext = VoipContext.getInstance();
			try {
				// The IAX row shows processing before the registration starts.
				ConnectionProfile.IAX_UPD.setTestResult(ProbeStatus.PROCESSING);
				publishProgress(ConnectionProfile.IAX_UPD);
				// The IAX user is created from the username, password and hostname only; the three
				// trailing arguments are empty.
				userId = voipContext.createUser(Protocol.PROTO_IAX, params.getUsername(), params.getPassword(), params.getHostname(), "", "", "");
				// Registering this task as listener routes the IAX callbacks to onCallStarted,
				// onError and the other listener methods.
				voipContext.registerListener(userId, this);
				// Starts the five-second limit on the wait in runProbes.
				new ResetTimer();
				ret = true;
			}
			catch(ConfigException | ServiceException ex) {
				if(DBG) Log2.log("DetectionFragment", ex.toString());
			}
			return ret;
		}

		// Gives up waiting for the IAX registration after five seconds
		class ResetTimer implements Runnable
		{
			/**
			 * The timer thread starts as soon as the timer is constructed.
			 */
			ResetTimer() {
				Thread thread = new Thread(this);
				thread.start();
			}

			@Override
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ignored) {}
				// Runs whether or not a registration callback already released the wait.
				unregisterAndNotify();
			}
		}

		private boolean trySip() {
			boolean ret = false;
			// SIP probing starts with the TLS row marked as processing; later stages reported to
			// onProbeState move the processing mark.
			ConnectionProfile.SIP_TLS.setTestResult(ProbeStatus.PROCESSING);
			publishProgress(ConnectionProfile.SIP_TLS);
			try {
				ProbeSipTransport probeSipTransport = new ProbeSipTransport.Builder()
						.setDomain(params.getHostname())
						.setProxy(params.getOutboundProxy())
						.setUsername(params.getUsername())
						.setAuthenticationUsername(params.getAuthenticationUsername())
						.setPassword(params.getPassword())
						.setListener(this)
						.build();
				// After start, runProbes waits until onProbeSuccess, onProbeFailed or a cancel
				// signals the lock.
				probeSipTransport.start();
				ret = true;
			}
			catch (ProbeSipTransport.ProbeException ignored) {
			}
			return ret;
		}

		private void unregisterAndNotify() {
			unregisterUser();
			synchronized (lock) {
				signalled = true;
				lock.notify();
			}
		}

		private void unregisterUser() {
			VoipContext voipContext = VoipContext.getInstance();
			try {
				voipContext.unregisterUser(userId);
			}
			catch(ServiceException ignored) {
			}
		}

		/**
		 * A stage that maps to no profile is skipped silently.
		 */
		private void setProbeState(ProbeType currentState, ProbeStatus notFound) {
			try {
				ConnectionProfile.fromProbeType(currentState).setTestResult(notFound);
			}
			catch(ConnectionProfile.UnknownProfileException ignored) {
			}
		}

		/**
		 * Called from probe callback threads. The refresh is posted to the UI thread and skipped
		 * when the fragment has no activity.
		 */
		private void notifyUiChanged() {
			Activity activity = getActivity();
			if(activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(transportAdapter != null) {
							transportAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * Shows one row per ConnectionProfile, reading the checked flag and test result straight from
	 * the enum constants.
	 */
	class TransportAdapter extends BaseAdapter
	{
		private final LayoutInflater inflater;

		TransportAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return transports.length;
		}

		@Override
		public Object getItem(int position) {
			return transports[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;
			ViewHolder vh = null;
			// Rows are inflated and tinted only when no recycled view is supplied; recycled rows
			// keep their holder in the tag.
			if(ret == null) {
				ret = inflater.inflate(R.layout.listview_protocol_transport_item, parent, false);
				vh = new ViewHolder();
				vh.radioButton = ViewUtils.findView(ret, R.id.radiobutton_protocol_transport_union_id);
				vh.statusText = ViewUtils.findView(ret, R.id.textview_detection_status_id);
				vh.progressBar = ViewUtils.findView(ret, R.id.progress_detection_status_id);
				applyTint(vh.radioButton);
				ret.setTag(vh);
			}
			bindView(ret, position);
			return ret;

		}

		/**
		 * Unchecked buttons use the secondary light colour, and checked ones use the found colour.
		 */
		private void applyTint(RadioButton radioButton) {
			CompoundButtonCompat.setButtonTintList(radioButton, new ColorStateList(
					new int[][] {
							new int[] { -android.R.attr.state_checked },
							new int[] { android.R.attr.state_checked}
					},
					new int [] {
							ContextCompat.getColor(getContext(), R.color.secondary_light),
							ContextCompat.getColor(getContext(), R.color.detection_fragment_found_color)
					}
			));
		}

		private void bindView(View view, int position)
		{
			ViewHolder vh = (ViewHolder)view.getTag();
			ConnectionProfile connectionProfile = transports[position];
			Context context = getContext();
			vh.radioButton.setText(connectionProfile.toString());
			vh.radioButton.setChecked(connectionProfile.isChecked());
			// Only the checked button takes clicks itself; on the other rows the tap is left to
			// the list row.
			vh.radioButton.setClickable(connectionProfile.isChecked());
			String text = context.getString(connectionProfile.getTestResult().getTextRes());
			vh.statusText.setText(text);
			// A processing row shows the animated bar for the profile's port unless the user has
			// already picked a row. In that case the row's views are left as they were.
			if(connectionProfile.getTestResult().equals(ProbeStatus.PROCESSING)) {
				if(!userPicked) {
					vh.statusText.setVisibility(View.GONE);
					vh.progressBar.setVisibility(View.VISIBLE);
					vh.progressBar.setProgress(0);
					vh.progressBar.startDetection(connectionProfile.getPort());
				}
			}
			else {
				// Any settled result replaces the bar with status text coloured by its
				// ProbeStatus.
				vh.progressBar.setVisibility(View.GONE);
				vh.progressBar.stop();
				vh.statusText.setVisibility(View.VISIBLE);
				vh.statusText.setBackgroundColor(ContextCompat.getColor(context, connectionProfile.getTestResult().getColorRes()));
				view.requestLayout();
			}
		}
	}

	class ViewHolder
	{
		DetectionProgressBar progressBar;
		TextView statusText;
		RadioButton radioButton;

		private ViewHolder() {
		}
	}

	/**
	 * resetProbes is called before each new detection, and onTransportChosen when finish is
	 * tapped.
	 */
	public interface DetectionListener
	{
		void resetProbes();
		void onTransportChosen(ConnectionProfile connectionProfile);
	}
}
