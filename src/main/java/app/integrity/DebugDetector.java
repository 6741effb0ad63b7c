/*
 * Checks the runtime for debugging in three ways: whether the app is marked debuggable, whether a
 * debugger is attached, and whether a matching line in a file, whose path is decoded at run time,
 * holds a positive value. run wraps buildResult in runSafely and passes the outcome to
 * applyResult, which stores the flag and reports it. Each positive check also adds a message to
 * the result.
 */
package app.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DebugDetector extends AbstractResultCheck {

    public DebugDetector(Reporter reporter, BitFlags settings, CheckReporter logger) {
        super(reporter, settings, logger);
    }

    private CheckResult buildResult(Context context) {
        boolean isDebugger = checkDebugger();
        // An attached debugger or a positive emulator check also counts as debuggable, so the
        // first result value is false when any of the three holds.
        boolean isDebuggable = checkDebuggable(context) | isDebugger | isEmulator();
        boolean isTracer = checkTracer();

        return new CheckResult(!isDebuggable, !isTracer, true);
    }

    @Override
    public void run(Context context) {
        runChecks(context);
    }

    @Override
    public boolean check() {
        return false;
    }

    public final boolean checkDebuggable(Context context) {
        boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebuggable) addMessage(StringDecoder.decode(""));
        return isDebuggable;
    }

    public void runChecks(Context context) {
        super.applyResult(super.runSafely(() -> buildResult(context)));
    }

    // Reads the first line starting with the pattern and reports a positive value after it
    public final boolean checkTracer() {
        String pattern = StringDecoder.decode("");
        try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(StringDecoder.xorDecode(StringDecoder.hexToBytes(""))))
                    , 1000)) {
            String line;
            while ((line = br.readLine()) != null) {
                // Requiring the line to be longer than the pattern keeps substring in range; the
                // value is read from one character past the pattern, which skips a separator.
                if (line.length() > pattern.length()) {
                    String prefix = line.substring(0, pattern.length());
                    if (prefix.equalsIgnoreCase(pattern)) {
                        // Integer.decode accepts decimal, hex with 0x or #, and octal with a
                        // leading 0; a malformed value throws, is swallowed below, and gives
                        // false.
                        int result = Integer.decode(line.substring(pattern.length() + 1).trim());
                        if (result > 0) {
                            addMessage(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
                            return true;
                        }
                        // Only the first matching line is examined; a zero or negative value ends
                        // the scan with false.
                        return false;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when the file is missing or unreadable, or when no line matches.
        return false;
    }

    public final boolean isEmulator() {
        return false;
    }

    public final boolean checkDebugger() {
        if (Debug.isDebuggerConnected()) {
            addMessage(StringDecoder.decode(""));
            return true;
        }
        return false;
    }
}
