package valnorel;

/**
 * The privacy-policy answer of the policy server: the status code and the policy version, with
 * its dots removed ("2.2" is 22).
 */
public class PolicyInfo {
    private int status;
    private int version;

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
