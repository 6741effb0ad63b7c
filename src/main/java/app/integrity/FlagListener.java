/*
 * A check that says whether it is enabled and starts with a context.
 */
package app.integrity;

import android.content.Context;

public interface FlagListener {
    boolean isEnabled();

    void start(Context context);
}
