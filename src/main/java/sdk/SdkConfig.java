package sdk;

import app.integrity.CheckReporter;

/**
 * What the app hands to GuardManager.getInstance: the package names and signature hashes it
 * trusts, the settings its reports carry, and the CheckReporter that hears of each detection.
 */
public final class SdkConfig {
    public final String[] packageNames;
    public final String[] signatureHashes;
    public final boolean rootFlag;
    public final String[] args;
    public final String fallback;
    public final String platform;
    /**
     * Takes a code and a message for each detection.
     */
    public final CheckReporter checkReporter;

    /**
     * args, fallback and platform may be null.
     */
    public SdkConfig(String[] packageNames, String[] signatureHashes, boolean rootFlag, String[] args, String fallback, String platform, CheckReporter checkReporter) {
        // The arrays are stored by reference, not copied, so a caller that edits them after
        // construction changes this config too.
        this.packageNames = packageNames;
        this.signatureHashes = signatureHashes;
        this.rootFlag = rootFlag;
        this.args = args;
        this.fallback = fallback;
        this.platform = platform;
        this.checkReporter = checkReporter;
    }
}
