package jp.obtarel.ralnevan.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.MLog;

/**
 * Forwards its intent to the current activity, or to the launch activity if none is running.
 */
public class RalnevanActivity extends Activity {
    /** Default Constructor */
    public RalnevanActivity() {
    }

    protected static final String TAG = "RalnevanActivity";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity current = ActivityStorage.getInstance().getCurrent();

        Intent invoke = null;
        if (current == null) {
            // If we have no other activity running,
            // then create main activity instead.
            PackageManager manager = this.getPackageManager();
            // Copying the incoming intent keeps its action, data and extras, so only the target
            // component changes.
            invoke = new Intent(this.getIntent());
            Intent bootable = manager.getLaunchIntentForPackage(this.getPackageName());
            invoke.setComponent(bootable.getComponent());
        } else {
            invoke = new Intent(this.getIntent());
            invoke.setClassName(current.getClass().getPackage().getName(), current.getClass()
                    .getName());
        }
        MLog.v(TAG, "Invoking intent=" + invoke.toString());
        MLog.v(TAG, "Intent data=" + invoke.getDataString());
        MLog.v(TAG, "Intent extras=" + invoke.getExtras());
        if (invoke.getExtras() != null) {
            for (String key : invoke.getExtras().keySet()) {
                MLog.v(TAG, key + ":" + String.valueOf(invoke.getExtras().get(key)));
            }
        }
        if (current != null) {
            // Updated so later getIntent() calls on the running activity return the forwarded
            // intent rather than its original one.
            current.setIntent(invoke);
        }
        startActivity(invoke);
        // Finishing right after forwarding keeps this activity off the back stack, so Back does
        // not return to it.
        finish();
    }
}
