/*
 * Builds an unsaved AccountConfig from five connection values and fills every other setting from
 * app resource defaults. It also sets number rewriting defaults and picks keep-alive and
 * registration expiry by transport. AccountRecorder later inserts the result and replaces its id.
 */
package valnorel;

import android.content.Context;

import com.voxsun.www.R;

public class AccountBuilder {
	private String hostname;
	private String password;
	private Protocol protocol;
	private TransportType transport;
	private String username;

	public AccountBuilder(String hostname, String password, Protocol type, TransportType transport, String username) {
		this.hostname = hostname;
		this.password = password;
		this.protocol = type;
		this.transport = transport;
		this.username = username;
	}

	public AccountConfig createAccount(Context context) {
		AccountConfig account = new AccountConfig();
		// An id of -1 marks an account not yet stored; AccountRecorder.insertAccount overwrites it
		// with the database row id.
		account.setAccountId(-1);
		// The display name joins username and host, so user "100" on host "pbx" becomes "100@pbx".
		// AccountRecorder's duplicate check matches on this name.
		account.setName(username + "@" + hostname);
		account.setUsername(username);
		account.setPassword(password);
		account.setHost(hostname);
		account.setAuthenticationUser(context.getString(R.string.authentication_user_default));
		account.setOutboundProxy(context.getString(R.string.outbound_proxy_default));

		// Only IAX accounts get an explicit empty context; other protocols leave it unset.
		if (protocol.equals(Protocol.PROTO_IAX)) {
			account.setContext("");
		}

		// The codec list is read with the placeholder id -1, because the account has no row yet.
		account.setCodecList(AccountDatabase.getInstance().getAllCodecsForAccount(account.getAccountId()));
		account.setType(protocol);
		account.setTransportType(transport.toString());

		account.setCallerId("");
		account.setCallerNumber("");

		NumberRewritingEntry numberRewritingEntry = new NumberRewritingEntry();
		// These entry fields are filled from these specific resources: hidden from the
		// strip-dial-characters flag, user name from the characters-to-strip string, verified from
		// the number-rewriting flag.
		numberRewritingEntry
				.setHidden(context.getResources().getBoolean(R.bool.enable_strip_dial_characters_default));
		numberRewritingEntry.setUserName(context.getString(R.string.characters_to_strip_default));
		numberRewritingEntry.setVerified(context.getResources().getBoolean(R.bool.enable_number_rewriting_default));
		numberRewritingEntry.setNumberRewritingCountry(context.getString(R.string.number_rewriting_country_default));
		numberRewritingEntry.setNumberRewritingPrefix(context.getString(R.string.number_rewriting_prefix_default));
		account.setNumberRewritingEntry(numberRewritingEntry);

		account.setKeepAliveType(context.getString(R.string.keep_alive_time_out_default));
		// TCP gets its own expiry and keep-alive defaults; every other transport gets the UDP
		// keep-alive value and the general expiry.
		if (transport.equals(TransportType.E_TRANSPORT_TCP)) {
			account.setRegistrationExpiryTime(
					String.valueOf(context.getResources().getInteger(R.integer.registration_expiry_time_tcp_default)));
			account.setKeepAliveTimeOut(context.getString(R.string.keep_alive_value_tcp_default));
		} else {
			account.setRegistrationExpiryTime(
					String.valueOf(context.getResources().getInteger(R.integer.registration_expiry_time_default)));
			account.setKeepAliveTimeOut(context.getString(R.string.keep_alive_value_udp_default));
		}

		account.setUseRportForMedia(context.getResources().getBoolean(R.bool.enable_rport_for_media_default));
		account.setUseRportForSignaling(context.getResources().getBoolean(R.bool.enable_rport_for_signalling_default));
		account.setDtmfStyle(context.getString(R.string.dtmf_style_default));
		account.setUseStun(context.getString(R.string.enable_stun_default));
		account.setEnableOnStart(context.getResources().getBoolean(R.bool.enable_on_start_default));

		return account;
	}
}
