package app.integrity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Pair;

import java.util.Arrays;

/**
 * Compares the package that installed this app with the configured names and signature hashes.
 * An app with no known installer, such as one installed from adb, has no mismatch.
 */
public final class InstallerLookup {

    public static String installerOf(Context context) {
        // Null when the PackageManager has no installer recorded for this app.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    // The installer, when the names lack it.
    public static String findPackageMismatch(Context context, String[] packageNames) {
        String installer = installerOf(context);
        // Names are compared exactly and case-sensitively; a null installer never counts as a
        // mismatch.
        if (installer == null || Arrays.asList(packageNames).contains(installer)) {
            return null;
        }
        return installer;
    }

    // The installer and the hash of its last signature, when none of its signatures has a
    // configured hash. An installer that can't be read or hashed counts as unknown.
    public static Pair<String, String> findSignatureMismatch(Context context, String[] signatureHashes) {
        String installer = installerOf(context);
        if (installer == null) {
            return null;
        }
        String hash = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(installer, PackageManager.GET_SIGNATURES);
            // A null signature array counts as no signatures: the loop is skipped, and the
            // installer is reported with a null hash.
            for (Signature signature : info.signatures == null ? new Signature[0] : info.signatures) {
                // hash keeps the last signature tried, which is the one a mismatch reports.
                hash = SignatureCheck.hashSignature(signature);
                for (String known : signatureHashes) {
                    // Hashes are compared ignoring case, so the configured hashes may use either
                    // case.
                    if (known.equalsIgnoreCase(hash)) {
                        return null;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | SecurityCheckException unknown) {
            // The installer is still reported as a mismatch, only without a hash.
            hash = null;
        }
        return Pair.create(installer, hash);
    }
}
