/*
 * Extends TransformationMethod without declaring any methods of its own.
 */
package valnorel;

import android.text.method.TransformationMethod;

public interface TransformationMethodCompat extends TransformationMethod {

}
