package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import valnorel.SessionInfo;

/**
 * The certificate a TLS server presented and the server it came from, as the engine reported a
 * certificate error; carried to CertErrorActivity in an intent.
 */
public class TLSCertInfoModelParcel implements Parcelable {

    private final String domain;
    private final String certificate;

    /**
     * The domain is the session's server address; the certificate is its nonce, the PEM text the
     * server presented.
     */
    public TLSCertInfoModelParcel(SessionInfo info) {
        this.domain = info.getServerAddress();
        this.certificate = info.getNonce() != null
                ? new String(info.getNonce(), Charset.forName("UTF-8")) : null;
    }

    private TLSCertInfoModelParcel(Parcel in) {
        this.domain = in.readString();
        this.certificate = in.readString();
    }

    public String getDomain() {
        return domain;
    }

    public String getCertificate() {
        return certificate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeString(certificate);
    }

    public static final Creator<TLSCertInfoModelParcel> CREATOR = new Creator<TLSCertInfoModelParcel>() {
        @Override
        public TLSCertInfoModelParcel createFromParcel(Parcel in) {
            return new TLSCertInfoModelParcel(in);
        }

        @Override
        public TLSCertInfoModelParcel[] newArray(int size) {
            return new TLSCertInfoModelParcel[size];
        }
    };
}
