/*
 * Stand-in for the Android support library's Fragment (served only from Google's repository):
 * the framework's Fragment, whose members the SDK calls.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
