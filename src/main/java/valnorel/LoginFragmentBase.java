package valnorel;

abstract class LoginFragmentBase extends PagerAdapterBase implements LoginFragmentContract {

    private LoginMainFragment loginFragment;

    LoginFragmentBase(ActivityHost host, LoginMainFragment loginFragment) {
        super(host);
        this.loginFragment = loginFragment;
    }

    LoginMainFragment getLoginFragment() {
        return loginFragment;
    }
}
