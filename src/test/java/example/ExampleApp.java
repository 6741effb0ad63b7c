package example;

import android.app.Application;
import android.util.Log;

import app.integrity.GuardManager;
import sdk.SdkConfig;

/**
 * The host app's part: it trusts its own package, logs each notice, and starts the program.
 */
public class ExampleApp extends Application {
    public static final String TAG = "ExampleApp";

    @Override
    public void onCreate() {
        super.onCreate();
        // Each notice becomes one info log line under TAG, which the test counts.
        SdkConfig config = new SdkConfig(new String[]{getPackageName()}, new String[0], false, null, null, null,
                (code, message) -> Log.i(TAG, "notice " + code + ": " + message));
        GuardManager.getInstance(this, config);
    }
}
