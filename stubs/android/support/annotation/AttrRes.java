/*
 * Stand-in for the Android support annotations (served only from Google's repository).
 */
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface AttrRes {
}
