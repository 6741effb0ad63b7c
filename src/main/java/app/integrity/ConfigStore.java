package app.integrity;

import android.content.Context;

import sdk.SdkConfig;

/**
 * The PackageSource of the program: the values the app configured in its SdkConfig, which
 * SecurityInit hands in, and the installer of this app, read from the PackageManager.
 */
public class ConfigStore implements PackageSource {
    public final Context context;
    public SdkConfig sdkConfig;

    public ConfigStore(Context context) {
        this.context = context;
    }

    /**
     * Every getter except getInstallerPackage reads sdkConfig, so this must be called first;
     * SecurityInit's constructor does it.
     */
    public void setConfig(SdkConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
    }

    @Override
    public String[] getPackageNames() {
        // The configured array itself is returned, not a copy.
        return sdkConfig.packageNames;
    }

    @Override
    public String getInstallerPackage() {
        // Read from the PackageManager on each call, and null when no installer is recorded.
        return InstallerLookup.installerOf(context);
    }

    @Override
    public String[] getSignatureHashes() {
        return sdkConfig.signatureHashes;
    }

    @Override
    public boolean getRootFlag() {
        return sdkConfig.rootFlag;
    }

    @Override
    public String[] getArgs() {
        return sdkConfig.args;
    }

    @Override
    public String getFallback() {
        return sdkConfig.fallback;
    }

    @Override
    public String getPlatform() {
        return sdkConfig.platform;
    }
}
