/*
 * Checks the running app's signing certificates, package name and installer data against a
 * PackageSource, recording details for each mismatch and reporting the outcome as a CheckResult.
 * runAsync wraps runSignatureCheck in runSafely and passes its result to reportResult. Signature
 * hashes are Base64 strings of SHA-256 over the certificate bytes and are compared
 * case-insensitively with the configured hashes. The package-name and installer checks draw their
 * allowed values from the same signatureConfig.
 */
package app.integrity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import util.ByteArrays;

public final class SignatureCheck extends BaseSecurityReporter {
    public final PackageSource signatureConfig;

    public SignatureCheck(Reporter reporter, BitFlags flags, CheckReporter checkReporter, PackageSource signatureConfig) {
        super(reporter, flags, checkReporter);
        this.signatureConfig = signatureConfig;
    }

    /**
     * The first result field is true only when the signatures and the package name both match, and
     * the second only when neither installer check finds a mismatch. The signature flag is set
     * before the package-name result is merged in, so that flag reflects signatures alone.
     */
    private CheckResult runSignatureCheck(Context ctx) {
        setLegacySettingFlag(isLegacySettingEnabled(ctx));

        boolean mismatch = checkSignatures(getSignatures(ctx));
        setCheckFlag(mismatch);

        mismatch |= checkPackageName(ctx, ctx.getPackageName());
        boolean installerMismatch = checkInstallerSource(ctx);
        installerMismatch |= checkInstallerPair(ctx);
        return new CheckResult(!mismatch, !installerMismatch, true);
    }

    /**
     * A missing package yields an empty array, which checkSignatures treats as a mismatch because
     * its single-signature test fails and its loop records nothing.
     */
    public final Signature[] getSignatures(Context ctx) {
        try {
            return getPackageInfo(ctx).signatures;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // 실패할 경우 빈 서명 정보를 반환함
        return new Signature[0];
    }

    /**
     * Only true below API 26; on newer releases the global setting is not read at all, since the
     * && stops first.
     */
    public final boolean isLegacySettingEnabled(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isGlobalSettingEnabled(ctx);
    }

    /**
     * Returns false only for exactly one signature that matches a known hash, so several
     * signatures count as a mismatch even if all are known. On a mismatch each signature's hash
     * and certificate are recorded. A signature that fails to hash or parse is skipped without
     * ending the loop.
     */
    public final boolean checkSignatures(Signature[] signatures) {
        // 서명이 하나이고 화이트리스트 서명과 일치하는 경우
        if (signatures.length == 1 && isKnownSignature(signatures[0])) {
            return false;
        } else {
            for (Signature signature : signatures) {
                try {
                    // 서명값 추가
                    addDetail(StringDecoder.decode("09EE3C10B6B15E28B9B9F2889F1B599C0D87274B125C372630"), hashSignature(signature));

                    // X.509 인증서 추가
                    addCertificate(StringDecoder.decode("02EA3D2DB1A15627B1A9C4A8961357"), toX509Certificate(signature));
                } catch (Exception e) {
                    // 다음 서명으로 건너뜀
                }
            }
            return true;
        }
    }

    /**
     * A hashing failure is treated as not known, which sends checkSignatures down the mismatch
     * path.
     */
    public final boolean isKnownSignature(Signature signature) {
        try {
            return matchesKnownSignature(signature);
        } catch (SecurityCheckException e) {
            // 인증서 해시 오류가 발견되었으나 별도 처리 없이 false 반환
        }
        return false;
    }

    public final boolean isGlobalSettingEnabled(Context ctx) {
        return getGlobalSetting(ctx) == 1;
    }

    /**
     * Reads an integer from Settings.Global with a default of 0, so an absent setting counts as
     * disabled.
     */
    public final int getGlobalSetting(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), StringDecoder.decode("08E13C2DB9AB531BBEB2CFBE95144A831D811D6E0B4B21"), 0);
    }

    public final PackageInfo getPackageInfo(Context ctx) throws PackageManager.NameNotFoundException {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
    }

    /**
     * Exact, case-sensitive match against the allowed names. An empty allowed list always records
     * a detail and returns a mismatch.
     */
    public final boolean checkPackageName(Context ctx, String pkg) {
        // 패키지명 확인
        String[] allowPkgs = this.signatureConfig.getPackageNames();

        for (String allowPkg : allowPkgs) {
            if (allowPkg.equals(pkg)) {
                return false;       // 유효한 패키지
            }
        }

        addDetail(StringDecoder.decode("08E12C36AAB55A27A48DC08293145F8D36942F6A"), ctx.getPackageName());
        return true;
    }

    public final boolean checkInstallerSource(Context ctx) {
        String installer = InstallerLookup.findPackageMismatch(ctx, signatureConfig.getPackageNames());
        if (installer != null) {
            addDetail(StringDecoder.decode("08E12C36AAB55A27A48DC08293145F8D36942F6A355A263C329F"), installer);
            return true;
        }
        return false;
    }

    public final boolean checkInstallerPair(Context ctx) {
        // A non-null pair is a mismatch even when its first element is null; in that case only the
        // detail is left out.
        Pair<String, String> pkgpair = InstallerLookup.findSignatureMismatch(ctx, signatureConfig.getSignatureHashes());
        if (pkgpair != null) {
            if( pkgpair.first != null ) {
                addDetail(StringDecoder.decode("09EE3C10B6B15E28B9B9F2889F1B599C0D87274B125C372630B48A3FB7D03E"), pkgpair.first);
            }
            return true;
        }
        return false;
    }

    public final boolean matchesKnownSignature(Signature signature) throws SecurityCheckException {
        String signatureSha = hashSignature(signature);
        for (String knownSignature : this.signatureConfig.getSignatureHashes()) {
            if (knownSignature.equalsIgnoreCase(signatureSha)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The digest array is wiped after encoding, so only the Base64 string outlives this call.
     */
    public static String hashSignature(Signature signature) throws SecurityCheckException {
        byte[] bytes = sha256(signature.toByteArray());
        String result = Base64.encodeToString(bytes, Base64.NO_WRAP);
        ByteArrays.wipe(bytes);
        return result;
    }

    /**
     * A missing digest algorithm becomes a SecurityCheckException with code -8884.
     */
    public static byte[] sha256(byte[] signature) throws SecurityCheckException {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(StringDecoder.decode("32C70E74EAF209"));
            return messageDigest.digest(signature);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityCheckException(-8884, StringDecoder.decode("24FD3D36AAE7482CB9B1C4C190144B80119B252F1F5A26346A"), e);
        }
    }

    /**
     * Parses the signature bytes as one certificate; a parse failure throws CertificateException,
     * which checkSignatures catches per signature.
     */
    public static X509Certificate toX509Certificate(Signature signature) throws CertificateException {
        final CertificateFactory certFactory = CertificateFactory.getInstance(StringDecoder.decode("39BA7F60"));
        final InputStream in = new ByteArrayInputStream(signature.toByteArray());
        return (X509Certificate) certFactory.generateCertificate(in);
    }

    public void runAsync(Context ctx) {
        reportResult(runSafely(() -> runSignatureCheck(ctx)));
    }

    @Override
    public void start(Context context) {
        runAsync(context);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
