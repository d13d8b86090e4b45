/*
 * Parses a QR provisioning URI into an account id and an optional password, rejecting any
 * malformed URI with a ProvisioningException.
 */
package valnorel;

import android.content.Context;
import android.net.Uri;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class QrCredentials {
	private String password;
	private String accountId;
	private QrCredentials(CredentialsBuilder builder){
		this.password = builder.password;
		this.accountId = builder.accountId;
	}

	public String getPassword() {
		return password;
	}

	public String getAccountId() {
		return accountId;
	}

	public static QrCredentials parse(Uri uri) throws ProvisioningException{
		Context context = ValnorelApp.getInstance().getApplicationContext();
		CredentialsBuilder builder = new CredentialsBuilder();
		String sipScheme = context.getResources().getString(R.string.config_qr_url_scheme);
		String[] accountInfo;
		String scheme  = uri.getScheme();
		if(scheme == null)
			throw new ProvisioningException(context.getString(R.string.toast_qr_url_not_valid));
		if(!scheme.equals(sipScheme))
			throw new ProvisioningException(context.getString(R.string.toast_qr_url_not_valid));	
		accountInfo = uri.toString().split(":");
		if(accountInfo.length < 2 || accountInfo[1].length() < 2)
			throw new ProvisioningException(context.getString(R.string.toast_qr_url_not_valid));
		String id = accountInfo[1].substring(2);
		if(context.getResources().getBoolean(R.bool.check_qr_id_length)&& 
				(id.length() != context.getResources().getInteger(R.integer.qr_id_length))){
			throw new ProvisioningException(context.getString(R.string.toast_qr_url_not_valid));
		}
		builder = builder.setAccountId(id);
		
		// Only the third segment becomes the password, and any later segments are ignored.
		if(accountInfo.length > 2)
			builder = builder.setPassword(accountInfo[2]);
		return builder.build();	
	}
	
	public static class CredentialsBuilder{
		private String password;
		private String accountId;
		
		public CredentialsBuilder setPassword(String password) {
			this.password = password;
			return this;
		}

		public CredentialsBuilder setAccountId(String accountId) {
			this.accountId = accountId;
			return this;
		}
		
		public QrCredentials build(){
			return new QrCredentials(this);
		}
	}
}
