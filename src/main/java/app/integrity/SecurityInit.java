package app.integrity;

import android.content.Context;
import android.content.pm.PackageManager;

import sdk.SdkConfig;

/**
 * What the checks and reports need, built once from the components, the app's SdkConfig and the
 * context. It is the ReportContext of the program, with the one ResultMap that every check records
 * into.
 */
public final class SecurityInit implements ReportContext {
    public final Context context;
    public final ComponentHolder components;
    public final CheckReporter checkReporter;
    /**
     * One ResultMap per instance; every check records into it, and the report reads it.
     */
    public final ResultMap resultMap = new ResultMap();
    public final SecurityConfig securityConfig;

    public SecurityInit(ComponentHolder components, SdkConfig sdkConfig, Context context) {
        this.context = context;
        this.components = components;
        this.checkReporter = sdkConfig.checkReporter;
        this.securityConfig = new SecurityConfig(context);
        // This fills the shared ConfigStore, so it must run before anything reads the package
        // source. A second init overwrites the configuration.
        components.getConfig().setConfig(sdkConfig);
    }

    public static SecurityInit init(ComponentHolder components, SdkConfig sdkConfig, Context context) {
        // Each call builds a new instance with a fresh, empty ResultMap.
        return new SecurityInit(components, sdkConfig, context);
    }

    // The id this installation keeps in its preferences.
    @Override
    public String getAppId() {
        return components.getPrefs().uuid;
    }

    @Override
    public ResultMap getResultMap() {
        return resultMap;
    }

    @Override
    public PackageSource getPackageSource() {
        // This is the ConfigStore that the constructor filled with the SdkConfig.
        return components.getConfig();
    }

    @Override
    public String getInstaller() {
        // The installer is read again on each call, and may be null.
        return components.getConfig().getInstallerPackage();
    }

    // The app's version name; null when the package can't be read.
    @Override
    public String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // The id of this run of the program.
    @Override
    public String getSignature() {
        // This is the same value for the whole run, not a per-app id.
        return InstanceId.getInstanceId();
    }

    @Override
    public SecurityConfig getSecurityConfig() {
        return securityConfig;
    }
}
