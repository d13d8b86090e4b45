package valnorel;

/**
 * An account in the registry: the registered user that runs one stored account.
 */
public class Account {

    private final RegisteredUser registeredUser;

    protected Account(RegisteredUser registeredUser) {
        this.registeredUser = registeredUser;
    }

    public RegisteredUser getRegisteredUser() {
        return registeredUser;
    }
}
