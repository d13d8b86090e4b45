/*
 * One VoIP provider entry, read from XML by the Simple XML framework and passed between Android
 * components as a Parcelable. Simple fills the fields through the no-arg constructor. The parcel
 * constructor and writeToParcel copy all seven strings in one fixed order. Instances sort by
 * provider name, ignoring case.
 */
package com.valnorel.android.voipproviders;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, XML elements not mapped below are ignored instead of failing the
 * parse.
 */
@Root(name = "provider", strict = false)
public class ProviderXml implements Parcelable, Comparable {

    public static final Creator<ProviderXml> CREATOR = new Creator<ProviderXml>() {
        @Override
        public ProviderXml createFromParcel(Parcel on) {
            return new ProviderXml(on);
        }

        @Override
        public ProviderXml[] newArray(int size) {
            return new ProviderXml[size];
        }
    };

    @Element(name = "id", required = true) private String id;
    @Element(name = "provider_name", required = true) private String providerName;
    @Element(name = "url_download", required = true) private String urlDownload;
    @Element(name = "url_logo", required = true) private String urlLogo;
    /**
     * The only optional element, so this field and its getter may be null. A missing required
     * element makes deserialization fail.
     */
    @Element(name = "url_get_qr_id", required = false) private String urlGetQrId;
    @Element(name = "url_signup", required = true) private String urlSignup;
    @Element(name = "url_rates", required = true) private String urlRates;

    /**
     * Reads in exactly the order writeToParcel writes (id, name, rates, signup, download, logo, QR
     * id), which differs from the field order. Changing one method without the other shifts values
     * into the wrong fields.
     */
    protected ProviderXml(Parcel on) {
        id = on.readString();
        providerName = on.readString();
        urlRates = on.readString();
        urlSignup = on.readString();
        urlDownload = on.readString();
        urlLogo = on.readString();
        urlGetQrId = on.readString();
    }

    public ProviderXml() {
        // No-arg constructor for framework
    }

    public String getUrlGetQrId() {
        return urlGetQrId;
    }

    public String getUrlRates() {
        return urlRates;
    }

    public String getUrlSignup() {
        return urlSignup;
    }

    public String getUrlLogo() {
        return urlLogo;
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for any argument that is not a ProviderXml.
        ProviderXml that = (ProviderXml) another;
        return compareByName(that);
    }

    public int compareByName(ProviderXml that) {
        // Case-insensitive, so "alpha" sorts before "Beta", and names differing only in case
        // compare as 0.
        return this.providerName.compareToIgnoreCase(that.getProviderName());
    }

    public String getProviderName() {
        return providerName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(providerName);
        dest.writeString(urlRates);
        dest.writeString(urlSignup);
        dest.writeString(urlDownload);
        dest.writeString(urlLogo);
        dest.writeString(urlGetQrId);
    }
}
