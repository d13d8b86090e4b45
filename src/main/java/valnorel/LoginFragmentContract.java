/*
 * Empty marker interface implemented by LoginMainFragment and LoginFragmentBase.
 */
package valnorel;

public interface LoginFragmentContract {
}
