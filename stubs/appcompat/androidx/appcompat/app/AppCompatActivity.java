// Stand-in for androidx.appcompat's AppCompatActivity, which the registry serves only as an AAR
// that cannot be built or loaded here. Debugger uses it only as a Context, so it adds nothing to
// android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Lacks AppCompat's support action bar.
 */
public class AppCompatActivity extends Activity
{
}
