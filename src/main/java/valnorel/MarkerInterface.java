package valnorel;

import android.support.annotation.RestrictTo;

/**
 * 标记接口
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface MarkerInterface {
}
