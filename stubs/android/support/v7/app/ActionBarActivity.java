// Stand-in for appcompat-v7's ActionBarActivity, which no served artifact holds: a plain
// Activity, so that the framework action bar of the app's theme is the one getActionBar() gives.
package android.support.v7.app;

import android.app.Activity;

/**
 * Has no getSupportActionBar, unlike appcompat's class.
 */
public class ActionBarActivity extends Activity {
}
