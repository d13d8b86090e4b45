/*
 * Requests a device certificate from the cert server on a background thread. start2 starts a
 * thread that reads the username, password, version and cert strings from resources. It sends them
 * with the device id, app id and "manufacturer model" through VoipContext, and a ServiceException
 * is only logged. The constructor logs when the license type is not prepaid but still completes.
 */
package valnorel;

import android.os.Build;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

class CertLicenseChecker implements LicenseChecker {
    private String deviceId;
    private VoipContext serverClient;

    CertLicenseChecker() {
        // Only logs; construction and the later request go ahead for any license type.
        if (!FeatureFlags.getLicenseType().isPrepaidLicense()) {
            Log2.log("CertServer", "Cert server is used only for prepaid licencing");
        }

        // The device id and client are read once here, then reused by the request thread.
        deviceId = ValnorelApp.getInstance().getTelephonyInfo().getDeviceId();
        serverClient = VoipContext.getInstance();
    }

    @Override
    public void start2() {
        sendCertRequest();
    }

    private void sendCertRequest() {
        new CertRequestThread().start();
    }

    class CertRequestThread extends Thread {
        private CertRequestThread() {}

        @Override
        public void run() {
            super.run();
            String model = Build.MANUFACTURER + " " + Build.MODEL;

            String appId = ValnorelApp.getInstance().appId;
            String username, password;
            String version, cert;

            username = ValnorelApp.getContext().getString(R.string.cert_server_username);
            password = ValnorelApp.getContext().getString(R.string.cert_server_password);
            version = ValnorelApp.getContext().getString(R.string.cert_server_version);
            cert = ValnorelApp.getContext().getString(R.string.cert_server_cert);

            try {
                // Runs on the new thread, so a blocking call does not hold up the caller of
                // start2.
                serverClient.requestCertificate(null, null, 2, null, username,
                        password, deviceId, null, version, appId, model, cert, 120);
            } catch (ServiceException se) {
                Log2.log("CertServer", "Cert server wrapper exception " + se.getMessage());
            }
        }
    }
}
