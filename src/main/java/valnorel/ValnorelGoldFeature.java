/*
 * Switches the wideband codecs setting on or off, passing is_enabled, and records the gold
 * purchase state to match; unlike the codec features it has no separate active flag.
 */
package valnorel;

public class ValnorelGoldFeature extends FeatureLock {
    @Override
    protected void applyUnlock() {
        prefs.setWidebandCodecsEnabled("is_enabled", true);
        app.setValnorelGoldPurchased(true);
    }

    @Override
    protected void applyLock() {
        prefs.setWidebandCodecsEnabled("is_enabled", false);
        app.setValnorelGoldPurchased(false);
    }
}
