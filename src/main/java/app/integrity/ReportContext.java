package app.integrity;

/**
 * Read-only accessors for app details, results, package source and configuration;
 * ThreatDetailsReport passes one to DeviceReport.
 */
public interface ReportContext {
    String getAppId();

    ResultMap getResultMap();

    PackageSource getPackageSource();

    String getInstaller();

    String getVersion();

    String getSignature();

    SecurityConfig getSecurityConfig();
}
