/*
 * Verifies where the app was installed from. The installer package name must start with one of two
 * fixed prefixes or with a name from PackageSource, and InstallerLookup must find no package
 * mismatch. run wraps both checks in runSafely and hands the CheckResult to applyResult; each
 * failure adds a detail naming the offending package.
 */
package app.integrity;

import android.content.Context;

public class InstallerCheck extends AbstractResultCheck {
    public static final String KEY_PACKAGE = StringDecoder.decode("");
    public static final String KEY_INSTALLER = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public final PackageSource packageSource;

    public InstallerCheck(Reporter reporter, BitFlags settings, CheckReporter logger, PackageSource packageSource) {
        super(reporter, settings, logger);
        this.packageSource = packageSource;
    }

    private CheckResult buildInstallerResult(Context context) {
        boolean isInstaller = checkInstallerPackage();
        // Stores the installer outcome before the store check runs; applyResult later overwrites
        // the same FLAG bit with the result's detected state.
        storeFlag(isInstaller);
        boolean isStore = checkStore(context);
        return new CheckResult(isInstaller, isStore, true);
    }

    @Override
    public void run(Context context) {
        runInstallerChecks(context);
    }

    @Override
    public boolean check() {
        return false;
    }

    public final boolean checkStore(Context context) {
        // A non-null return names the mismatching package and fails the check; null passes.
        String installerName = InstallerLookup.findPackageMismatch(context, packageSource.getPackageNames());
        if (installerName != null) {
            addDetail(StringDecoder.decode(""), installerName);
            return false;
        }
        return true;
    }

    public void runInstallerChecks(Context context) {
        super.applyResult(super.runSafely(() -> buildInstallerResult(context)));
    }

    public final boolean checkInstallerPackage() {
        return checkPackageNames(packageSource.getInstallerPackage());
    }

    // Accepts the installer if it starts with one of the fixed prefixes or a known package name
    public final boolean checkPackageNames(String installer) {
        // A missing installer is replaced by a decoded default, so startsWith never sees null.
        if (installer == null) installer = StringDecoder.decode("");

        boolean matchesFirst = startsWithPrefix(installer, StringDecoder.decode(""));
        boolean matchesSecond = startsWithPrefix(installer, StringDecoder.xorDecode(StringDecoder.hexToBytes("")));

        boolean isCustom = false;
        for (String pkg: packageSource.getPackageNames()) {
            // Using |= means every configured name is tried; the loop does not stop at the first
            // match.
            isCustom |= startsWithPrefix(installer, pkg);
        }
        boolean valid = matchesSecond || matchesFirst || isCustom;
        if (!valid) {
            addDetail(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), installer);
        }
        return valid;
    }

    public final boolean startsWithPrefix(String pkg, String p) {
        return pkg.startsWith(p);
    }
}
