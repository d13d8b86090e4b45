/*
 * Marker annotation for methods, constructors and types; CLASS retention keeps it in class files,
 * but reflection cannot see it at runtime.
 */
package valnorel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({
        ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE
})
@Documented
public @interface InternalApi
{
}
