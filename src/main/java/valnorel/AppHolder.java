package valnorel;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Loading this class stores the ValnorelApp instance in a static field.
 */
public class AppHolder {
    private static ValnorelApp app;
    
    static {
      app = ValnorelApp.getInstance();
    }
}
