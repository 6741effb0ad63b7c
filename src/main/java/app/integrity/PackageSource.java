package app.integrity;

/**
 * What the checks and reports are configured with, and the installer of this app.
 */
public interface PackageSource {
    String[] getPackageNames();

    String getInstallerPackage();

    String[] getSignatureHashes();

    boolean getRootFlag();

    String[] getArgs();

    String getFallback();

    String getPlatform();
}
