package app.integrity;

/**
 * Source of the identifiers and collaborators that a report needs.
 */
public interface ReportContext {
    String getAppId();

    ResultMap getStorage();

    PackageSource getSettings();

    String getInstaller();

    String getVersion();

    String getSignature();

    SecurityConfig getNotifier();
}
