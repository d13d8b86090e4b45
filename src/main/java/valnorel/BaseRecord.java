package valnorel;

/**
 * Holds a certificate string together with its record id
 */
public class BaseRecord {

    /**
     * Starts at 0. CertRecord treats only -1 as "no id yet".
     */
    protected int id;

    protected String cert;

    public BaseRecord() {
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Get string representation of certificate
     */
    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }
}
