package valnorel;

import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Gives each test's app an account cache of its own, as a new process has: the app keeps the first
 * cache it makes, with that app's resolver and accounts, for as long as the JVM runs, and the JVM
 * runs all the tests of a class.
 */
@Implements(AccountCache.class)
public class ShadowAccountCache {

    @Implementation
    protected static void init(ContentResolver resolver) {
        ReflectionHelpers.setStaticField(AccountCache.class, "instance",
                ReflectionHelpers.callConstructor(AccountCache.class, ClassParameter.from(ContentResolver.class, resolver)));
    }
}
