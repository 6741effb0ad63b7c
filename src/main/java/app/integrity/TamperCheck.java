/*
 * Runs a set of device and process probes, records a detail for each hit and folds all of them
 * into one CheckResult in buildResult. runChecks wraps buildResult in runSafely and passes the
 * result to reportResult. Names the probes compare against are kept as byte arrays and turned into
 * strings with this class's own XOR key only when used. The probes look at installed packages,
 * three native checks, a dex file at a fixed path, and declared native methods in the app's own
 * dex. They also inspect the current call stack and library paths read from a per-process file.
 */
package app.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Runs several integrity probes and reports them as one result. Probes that return byte[] give
 * back either FLAG_DETECTED or NOT_DETECTED, and callers compare these by reference, so returning any
 * other array, even with equal contents, counts as "not detected" in some callers and as
 * "detected" in others.
 */
public class TamperCheck extends BaseRiskReporter {
    /**
     * These keys and messages are decoded once, during class initialisation, through
     * StringDecoder. That decoder is separate from this class's xorDecode and XOR_KEY.
     */
    public static final String KEY_STACK_TRACE = StringDecoder.decode("02E72A3AB3944B25B3B6F59399165D");
    public static final String KEY_HOOK = StringDecoder.xorDecode(StringDecoder.hexToBytes("05EA3B3CBBB36C2CB1AFC485B717529B399B26451A4921192B9B8F2EBAEF35B304E2202BA1"));
    public static final String KEY_DEX = StringDecoder.xorDecode(StringDecoder.hexToBytes("02E72A3AB3895E30B9ABC4AC9D0150871C86"));
    public static final String KEY_INSTALLED_PACKAGES = StringDecoder.xorDecode(StringDecoder.hexToBytes("02E72A3AB3814D25BDB8D68E8A1E4B"));
    public static final String KEY_DEX_LOADER = StringDecoder.xorDecode(StringDecoder.hexToBytes("08FC1729B7B45A2086B8D392911A56A90E942B631A593E30"));
    public static final String KEY_DEX_PATH = StringDecoder.xorDecode(StringDecoder.hexToBytes("4EFC362AACA2526BB6AFC08C9D02579A13DA1A7F144837310688822FB9C3759400FD"));
    public static final String CLOSE_TAG = StringDecoder.xorDecode(StringDecoder.hexToBytes("02E3202ABD944B36B5BCCC"));
    public static final String KEY_PACKAGE = StringDecoder.xorDecode(StringDecoder.hexToBytes("14E12238ABAC6C30A2B4CF86"));
    public static final String TAG = TamperCheck.class.getSimpleName();

    /**
     * Key for xorDecode. Byte i of an encoded array is XORed with key byte i mod 32, so arrays
     * longer than 32 bytes reuse the key from its start.
     */
    public static final byte[] XOR_KEY = new byte[]{
            (byte) 0xa7, (byte) 0x11, (byte) 0xf4, (byte) 0x75, (byte) 0x84, (byte) 0x5E, (byte) 0x19, (byte) 0xa4,
            (byte) 0xdb, (byte) 0x6c, (byte) 0x43, (byte) 0x85, (byte) 0x43, (byte) 0xe2, (byte) 0xC2, (byte) 0xa9,
            (byte) 0x6F, (byte) 0xcf, (byte) 0xe2, (byte) 0xa1, (byte) 0xca, (byte) 0xe2, (byte) 0xad, (byte) 0x78,
            (byte) 0xd9, (byte) 0xde, (byte) 0x9a, (byte) 0x5B, (byte) 0xa5, (byte) 0x08, (byte) 0x20, (byte) 0xa7
    };

    // Returned by the checks when something was found; results are compared by reference.
    public static final byte[] FLAG_DETECTED = new byte[]{
            (byte) 0x83, (byte) 0x7b, (byte) 0x9b, (byte) 0x0b,
    };

    // Returned by the checks when nothing was found; results are compared by reference.
    public static final byte[] NOT_DETECTED = new byte[]{
            (byte) 0xb1, (byte) 0x48, (byte) 0x82, (byte) 0x1d, (byte) 0xe0,
    };

    /**
     * Encoded package names. checkInstalledPackages looks for both, and scanMapEntries also
     * searches library paths for the second.
     */
    public static final byte[] FIRST_SUSPECT_PACKAGE = new byte[]{
            (byte) 0xb3, (byte) 0x6c, (byte) 0xc0, (byte) 0x3c, (byte) 0xea, (byte) 0x71, (byte) 0x04, (byte) 0x82,
            (byte) 0xa2, (byte) 0x04, (byte) 0x57, (byte) 0xc6, (byte) 0x13, (byte) 0xc8, (byte) 0xf2, (byte) 0xe8,
            (byte) 0x0f, (byte) 0x94, (byte) 0xe1, (byte) 0xed, (byte) 0xa3, (byte) 0xc1, (byte) 0xa4, (byte) 0x1d,
            (byte) 0xca, (byte) 0xb9, (byte) 0xca, (byte) 0x29, (byte) 0xe1, (byte) 0x77, (byte) 0x22, (byte) 0xd0,
    };

    public static final byte[] SECOND_SUSPECT_PACKAGE = new byte[]{
            (byte) 0xb4, (byte) 0x66, (byte) 0x83, (byte) 0x60, (byte) 0xf6, (byte) 0x72, (byte) 0x07, (byte) 0xde,
            (byte) 0xaa, (byte) 0x01, (byte) 0x1d, (byte) 0xc7, (byte) 0x09, (byte) 0xc3, (byte) 0xe5, (byte) 0xb2,
            (byte) 0x05, (byte) 0x85, (byte) 0xfa, (byte) 0xfb,
    };

    /**
     * Encoded class name whose frames checkStackTrace counts; a second frame of this class is a
     * hit.
     */
    public static final byte[] COUNTED_FRAME_CLASS = new byte[]{
            (byte) 0xb4, (byte) 0x66, (byte) 0x83, (byte) 0x60, (byte) 0xe4, (byte) 0x7d, (byte) 0x16, (byte) 0xde,
            (byte) 0xac, (byte) 0x03, (byte) 0x57, (byte) 0x9a, (byte) 0x15, (byte) 0xcf, (byte) 0xe2, (byte) 0xa3,
            (byte) 0x05, (byte) 0x8a, (byte) 0xef, (byte) 0xf2, (byte) 0xe8, (byte) 0xca, (byte) 0xf9, (byte) 0x5a,
            (byte) 0xfe, (byte) 0xb3, (byte) 0xd9, (byte) 0x27, (byte) 0xf9, (byte) 0x7e, (byte) 0x0e, (byte) 0xcc,
            (byte) 0xbe, (byte) 0x7d,
    };

    /**
     * Encoded class and method pair matched by flagIfHookedC.
     */
    public static final byte[] HOOKED_FRAME_CLASS_C = new byte[]{
            (byte) 0xb4, (byte) 0x66, (byte) 0x83, (byte) 0x60, (byte) 0xf6, (byte) 0x72, (byte) 0x07, (byte) 0xde,
            (byte) 0xaa, (byte) 0x01, (byte) 0x1d, (byte) 0xc7, (byte) 0x09, (byte) 0xc3, (byte) 0xe5, (byte) 0xb2,
            (byte) 0x05, (byte) 0x85, (byte) 0xfa, (byte) 0xfb, (byte) 0xe8, (byte) 0xe8, (byte) 0xd9, (byte) 0x50,
            (byte) 0x96,
    };

    public static final byte[] HOOKED_FRAME_METHOD_C = new byte[]{
            (byte) 0xbe, (byte) 0x67, (byte) 0x98, (byte) 0x21, (byte) 0xee, (byte) 0x76, (byte) 0x16,
    };

    /**
     * Encoded class shared by flagIfHookedA and flagIfHookedB. checkDexLoader also loads a class
     * of this name from the external dex.
     */
    public static final byte[] HOOKED_FRAME_CLASS = new byte[]{
            (byte) 0xb3, (byte) 0x6c, (byte) 0xc0, (byte) 0x3c, (byte) 0xea, (byte) 0x71, (byte) 0x04, (byte) 0x82,
            (byte) 0xa2, (byte) 0x04, (byte) 0x57, (byte) 0xc6, (byte) 0x13, (byte) 0xc8, (byte) 0xf2, (byte) 0xe8,
            (byte) 0x0f, (byte) 0x94, (byte) 0xe1, (byte) 0xed, (byte) 0xa3, (byte) 0xc1, (byte) 0xa4, (byte) 0x2c,
            (byte) 0xd4, (byte) 0xa5, (byte) 0xcd, (byte) 0x2d, (byte) 0xe9, (byte) 0x59, (byte) 0x35, (byte) 0xcb,
            (byte) 0xb3, (byte) 0x6e, (byte) 0x8b,
    };

    /**
     * Method names paired with HOOKED_FRAME_CLASS, used by flagIfHookedA and flagIfHookedB
     * respectively.
     */
    public static final byte[] HOOKED_FRAME_METHOD_A = new byte[]{
            (byte) 0xba, (byte) 0x68, (byte) 0x87, (byte) 0x20,
    };

    public static final byte[] HOOKED_FRAME_METHOD_B = new byte[]{
            (byte) 0xbf, (byte) 0x68, (byte) 0x80, (byte) 0x2a, (byte) 0xe9, (byte) 0x76, (byte) 0x3a, (byte) 0xc3,
            (byte) 0xac, (byte) 0x01, (byte) 0x56, (byte) 0xd0, (byte) 0x31, (byte) 0xc4, (byte) 0xe2, (byte) 0xae,
            (byte) 0x18, (byte) 0x80,
    };

    /**
     * Encoded substring that scanMapEntries searches for in each library path.
     */
    public static final byte[] SUSPECT_MAPPING = new byte[]{
            (byte) 0x8f, (byte) 0x79, (byte) 0x81, (byte) 0x3d, (byte) 0xe0, (byte) 0x77, (byte) 0x30, (byte) 0xde,
            (byte) 0xaa, (byte) 0x0e, (byte) 0x54, (byte) 0xd1, (byte) 0x52, (byte) 0xcb, (byte) 0xf7, (byte) 0xb4,
    };

    /**
     * Encoded method names that scanNativeMethods lets through even when native. Only contains is
     * used on the list, so their order there does not matter.
     */
    public static final byte[] ALLOWED_NATIVE_1 = new byte[]{
            (byte) 0xb6,
    };

    public static final byte[] ALLOWED_NATIVE_2 = new byte[]{
            (byte) 0xb5,
    };

    public static final byte[] ALLOWED_NATIVE_3 = new byte[]{
            (byte) 0xb4,
    };

    public static final byte[] ALLOWED_NATIVE_4 = new byte[]{
            (byte) 0xb3,
    };

    public static final byte[] ALLOWED_NATIVE_5 = new byte[]{
            (byte) 0xb2,
    };

    public static final byte[] ALLOWED_NATIVE_6 = new byte[]{
            (byte) 0xb1,
    };

    public static final byte[] ALLOWED_NATIVE_7 = new byte[]{
            (byte) 0xb0,
    };

    public static final byte[] ALLOWED_NATIVE_8 = new byte[]{
            (byte) 0xbf,
    };

    public static final byte[] ALLOWED_NATIVE_9 = new byte[]{
            (byte) 0xbe,
    };

    public static final byte[] ALLOWED_NATIVE_10 = new byte[]{
            (byte) 0xbd,
    };

    public static final byte[] ALLOWED_NATIVE_11 = new byte[]{
            (byte) 0xa7, (byte) 0x6b, (byte) 0x85, (byte) 0x2a, (byte) 0xe3, (byte) 0x21,
    };

    public static final byte[] ALLOWED_NATIVE_12 = new byte[]{
            (byte) 0xad,
    };

    public TamperCheck(Reporter reporter, BitFlags flags, CheckReporter checkReporter) {
        super(reporter, flags, checkReporter);
    }

    private CheckResult buildResult(Context ctx) {
        // The non-short-circuit | makes every probe run, so each one records its details even
        // after an earlier probe has already hit. The package check counts as a hit whenever it
        // returns anything other than NOT_DETECTED.
        boolean probeHit = checkInstalledPackages(ctx) != NOT_DETECTED | checkHooked() | checkEmulated() | checkRooted();

        boolean dexLoaderHit = checkDexLoader(ctx) == FLAG_DETECTED;
        probeHit = dexLoaderHit | probeHit;

        // Stack-frame and process-dex hits are kept apart from probeHit and feed the second field of the
        // result.
        boolean frameHit = checkStackTrace() == FLAG_DETECTED;
        frameHit = (findProcessTag(ctx) == FLAG_DETECTED) | frameHit;

        boolean mapsHit = scanMaps() == FLAG_DETECTED;

        boolean scanHit = mapsHit | frameHit;

        // Each field is true when its group found nothing, because the hits are inverted. The
        // third field is always true.
        return new CheckResult(!probeHit, !scanHit, true);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void start(Context context) {
        runChecks(context);
    }

    /**
     * start delegates here. An exception inside buildResult is left to runSafely rather than
     * escaping to the caller.
     */
    public void runChecks(Context ctx) {
        super.reportResult(runSafely(() -> buildResult(ctx)));
    }

    /**
     * Walks every installed application and records a detail for each of the two target names it
     * sees. CheckTask.run also calls this directly, keeping the recorded details but discarding
     * the returned array. With no match anywhere, NOT_DETECTED is returned.
     */
    public final byte[] checkInstalledPackages(Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        byte[] result = NOT_DETECTED;

        // The targets are decoded on every call. Their order matters because the checks below read
        // them as index 0 and index 1.
        List<String> targets = new ArrayList<>(2);
        targets.add(decodeName(FIRST_SUSPECT_PACKAGE));
        targets.add(decodeName(SECOND_SUSPECT_PACKAGE));

        boolean mark = true;

        for (final ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (info.packageName.equals(targets.get(0))) {
                report(KEY_INSTALLED_PACKAGES,
                        StringDecoder.xorDecode(StringDecoder.hexToBytes("39FF202ABDA31F22BFA8CF85D81A56C80C9D272F084221212197")));
                mark = false;
            }
            if (info.packageName.equals(targets.get(1))) {
                report(KEY_INSTALLED_PACKAGES,
                        StringDecoder.xorDecode(StringDecoder.hexToBytes("32FA2D2AACB55E30B5FDC78E8D1B5CC8179B627B135E72263D899F2EB3")));

                mark = false;
            }

            // retries until the random gate lets a matched package through
            while (targets.contains(info.packageName)) {
                if (randomGate(mark) || mark) {
                    result = FLAG_DETECTED;
                    mark = !mark;
                    break;
                }
            }
        }

        return result;
    }

    public final boolean randomGate(boolean mark) {
        // NOT_DETECTED has 5 bytes, so nextInt returns a value from 0 to 4. The result is true 4
        // times in 5 when mark is false, and never true when mark is true.
        return new Random().nextInt(NOT_DETECTED.length) > 0 && !mark;
    }

    /**
     * When a dex file exists at KEY_DEX_PATH, it is loaded with an app-private directory for
     * optimised output. A static no-argument method on the decoded HOOKED_FRAME_CLASS is then
     * called, and any non-null return is reported as a hit. A missing file returns NOT_DETECTED.
     * Any exception, including a missing class or method, is logged under KEY_DEX_LOADER and also
     * leaves NOT_DETECTED.
     */
    public final byte[] checkDexLoader(Context ctx) {
        byte[] result = NOT_DETECTED;

        try {
            File src = new File(KEY_DEX_PATH);
            if (src.exists()) {
                File opt = ctx.getDir(StringDecoder.decode("05EA37"), Context.MODE_PRIVATE);
                // loads a class from the dex file and calls one of its static methods
                DexClassLoader loader = new DexClassLoader(
                        src.getPath(),
                        opt.getPath(),
                        null, ClassLoader.getSystemClassLoader()
                );
                Method m = loader.loadClass(decodeName(HOOKED_FRAME_CLASS)).getDeclaredMethod(StringDecoder.decode("06EA3B01A8A84C21B48BC4938B1C5786"));
                // getDeclaredMethod can return a non-public method, which invoke would reject
                // unless it is made accessible.
                if (!m.isAccessible()) {
                    m.setAccessible(true);
                }
                if (m.invoke(null) != null) {
                    report(KEY_DEX_LOADER,
                            StringDecoder.decode("27E03A37BCE76734BFAEC485D8035D9A0B9C2D615B") + m.invoke(null).toString());
                    result = FLAG_DETECTED;
                }
            }
        } catch (Exception e) {
            logException(KEY_DEX_LOADER, e);
        }

        return result;
    }

    /**
     * Each of the three native probes, checkHooked, checkEmulated and checkRooted, records one
     * fixed decoded value under its own key and returns the native answer unchanged.
     */
    public final boolean checkHooked() {
        if (NativeSecurity.isHooked()) {
            addDetail(StringDecoder.decode("08FC092BB1A35E14A2B2C2848B06718628872D6C"),
                    StringDecoder.xorDecode(StringDecoder.hexToBytes("15FD3A3C")));
            return true;
        }
        return false;
    }

    public final boolean checkEmulated() {
        if (NativeSecurity.isEmulated()) {
            addDetail(StringDecoder.decode("08FC092BB1A35E17B5AFD7848A39519B0C902C66155C"),
                    StringDecoder.xorDecode(StringDecoder.hexToBytes("15FD3A3C")));
            return true;
        }
        return false;
    }

    public final void report(String key, String hit) {
        addDetail(key, hit);
    }

    public final boolean checkRooted() {
        if (NativeSecurity.isRooted()) {
            addDetail(StringDecoder.decode("00FD2A1FAAAE5B259CB4C3939907518D0BB1277B1E58263020"),
                    StringDecoder.xorDecode(StringDecoder.hexToBytes("15FD3A3C")));
            return true;
        }
        return false;
    }

    /**
     * Returns NOT_DETECTED at once on API 26 and later. Below that, the dex entries of the first
     * installed application whose process name equals this app's package name are scanned. The
     * loop stops after that one application, and with no such application the result stays
     * NOT_DETECTED.
     */
    public final byte[] findProcessTag(Context ctx) {
        byte[] result = NOT_DETECTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return result;
        }

        final PackageManager pm = ctx.getPackageManager();
        for (final ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (info.processName.equals(ctx.getPackageName())) {
                // Dex 루틴 검사 시작.
                result = scanNativeMethods(listDexEntries(info));
                break;
            }
        }

        return result;
    }

    /**
     * Collects entry names from the dex at sourceDir into a set. On IOException the error is
     * logged under KEY_DEX, and whatever names were already collected are returned, possibly none.
     */
    public final Set<String> listDexEntries(ApplicationInfo info) {
        final Set<String> names = new HashSet<>();
        try {
            final DexFile dex = new DexFile(info.sourceDir);
            final Enumeration<String> iter = dex.entries();
            while (iter.hasMoreElements()) {
                names.add(iter.nextElement());
            }
            dex.close();
        } catch (IOException e) {
            logException(KEY_DEX, e);
        }
        return names;
    }

    /**
     * Only names starting with a fixed decoded prefix are loaded, and Class.forName also runs each
     * loaded class's static initialiser. Every declared native method whose name is not in the
     * allowed list is reported with its class and name, and any such method makes the result
     * FLAG_DETECTED. A class that fails to load is logged and skipped, so one bad entry does not
     * end the scan.
     */
    public final byte[] scanNativeMethods(Set<String> names) {
        byte[] result = NOT_DETECTED;
        // native methods that are expected and not reported
        List<String> allowed = Arrays.asList(
                decodeName(ALLOWED_NATIVE_1),
                decodeName(ALLOWED_NATIVE_11),
                decodeName(ALLOWED_NATIVE_3),
                decodeName(ALLOWED_NATIVE_2),
                decodeName(ALLOWED_NATIVE_5),
                decodeName(ALLOWED_NATIVE_4),
                decodeName(ALLOWED_NATIVE_6),
                decodeName(ALLOWED_NATIVE_7),
                decodeName(ALLOWED_NATIVE_8),
                decodeName(ALLOWED_NATIVE_9),
                decodeName(ALLOWED_NATIVE_10),
                decodeName(ALLOWED_NATIVE_12)
        );

        for (String name : names) {
            if (name.startsWith(StringDecoder.decode("02E02277B9AF5A25B4B4D5849B5B4C891486276C244837363188823FA7"))) {
                try {
                    Class<?> cls = Class.forName(name);
                    for (Method m : cls.getDeclaredMethods()) {
                        if (!allowed.contains(m.getName())) {
                            if (Modifier.isNative(m.getModifiers())) {
                                report(KEY_DEX,
                                        StringDecoder.xorDecode(StringDecoder.hexToBytes("2FEE3B30AEA21F22A5B3C295911A56C81E9A37611F0172")) + cls.getCanonicalName() + StringDecoder.xorDecode(StringDecoder.hexToBytes("4CB1")) + m.getName());
                                result = FLAG_DETECTED;
                            }
                        }
                    }
                } catch (ClassNotFoundException | NoClassDefFoundError e) {
                    logError(KEY_DEX, e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Check the stacktrace
     */
    public final byte[] checkStackTrace() {
        byte[] result = NOT_DETECTED;

        // thrown only to get the current call stack
        try {
            throw new Exception();
        } catch (Exception ex) {
            // detect counts frames of COUNTED_FRAME_CLASS, and markStackDepth flags only when the
            // count reaches exactly 2. For example, counts of 1, 2 and 3 give one report, at 2; a
            // single frame never flags.
            int detect = 0;
            for (StackTraceElement element : ex.getStackTrace()) {
                if (element.getClassName().equals(decodeName(COUNTED_FRAME_CLASS))) {
                    ++detect;
                    result = markStackDepth(result, detect);
                }
                // The three hook checks run on every frame in the order C, A, B, each passing the
                // current result along. No step ever resets the result, so once it is
                // FLAG_DETECTED it stays so for the rest of the walk.
                byte[] stage = flagIfHookedC(result, element);
                stage = flagIfHookedA(stage, element);
                result = flagIfHookedB(stage, element);
            }
        }
        return result;
    }

    /**
     * Uses this class's XOR_KEY, not StringDecoder, and reads the decoded bytes as UTF-8.
     */
    public final String decodeName(byte[] encoded) {
        return new String(xorDecode(encoded), StandardCharsets.UTF_8);
    }

    /**
     * Returns a new array of the same length and leaves the input unchanged. For example, the
     * 34-byte COUNTED_FRAME_CLASS uses key bytes 0 to 31, then key bytes 0 and 1 again for its
     * last two bytes.
     */
    public final byte[] xorDecode(byte[] encoded) {
        byte[] buffer = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            buffer[i] = (byte) (encoded[i] ^ XOR_KEY[i % XOR_KEY.length]);
        }
        return buffer;
    }

    /**
     * Returns FLAG_DETECTED and records a detail only when both the frame's class and its method
     * match. Otherwise it passes the incoming result through untouched.
     */
    public final byte[] flagIfHookedA(byte[] buffer, StackTraceElement element) {
        if (element.getClassName().equals(decodeName(HOOKED_FRAME_CLASS)) &&
                element.getMethodName().equals(decodeName(HOOKED_FRAME_METHOD_A))) {
            report(KEY_STACK_TRACE,
                    StringDecoder.xorDecode(StringDecoder.hexToBytes("39FF202ABDA31F2DA3FDC0828C1C4E8D")));
            return FLAG_DETECTED;
        }
        return buffer;
    }

    /**
     * Same rule as flagIfHookedA, with its own method name on the same class.
     */
    public final byte[] flagIfHookedB(byte[] buffer, StackTraceElement element) {
        if (element.getClassName().equals(decodeName(HOOKED_FRAME_CLASS)) &&
                element.getMethodName().equals(decodeName(HOOKED_FRAME_METHOD_B))) {
            report(KEY_STACK_TRACE,
                    StringDecoder.xorDecode(StringDecoder.hexToBytes("09E02032BDA31F31A3B4CF86D82D48870B9026")));
            return FLAG_DETECTED;
        }
        return buffer;
    }

    /**
     * Same rule as flagIfHookedA, with a different class and method pair.
     */
    public final byte[] flagIfHookedC(byte[] buffer, StackTraceElement element) {
        if (element.getClassName().equals(decodeName(HOOKED_FRAME_CLASS_C)) &&
                element.getMethodName().equals(decodeName(HOOKED_FRAME_METHOD_C))) {
            report(KEY_STACK_TRACE,
                    StringDecoder.xorDecode(StringDecoder.hexToBytes("09E02032BDA31F31A3B4CF86D8264D8A0B81306E0F5E")));
            return FLAG_DETECTED;
        }
        return buffer;
    }

    /**
     * Called only right after detect increases, so the report at 2 is made at most once per stack
     * walk.
     */
    public final byte[] markStackDepth(byte[] buffer, int detect) {
        if (detect == 2) {
            report(KEY_STACK_TRACE,
                    StringDecoder.xorDecode(StringDecoder.hexToBytes("32FA2D2AACB55E30B5FDC892D8145B9C118327")));
            return FLAG_DETECTED;
        }
        return buffer;
    }

    /**
     * Reads a text file whose path is built from two decoded parts around the current process id.
     * It collects the last space-separated field of each line ending in one of two decoded
     * suffixes. The set drops duplicates, so a library listed on many lines is checked once. A
     * read error is logged under KEY_HOOK and yields NOT_DETECTED, and the reader is closed in
     * every case.
     */
    public final byte[] scanMaps() {
        final String path = StringDecoder.decode("4EFF3D36BBE8")
                + android.os.Process.myPid() +     // 동적 프로세스 ID
                StringDecoder.decode("4EE22E29AB");

        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(path));
            String line;

            final Set<String> libs = new HashSet<>();

            while ((line = br.readLine()) != null) {
                if (line.endsWith(StringDecoder.decode("4FFC20")) || line.endsWith(StringDecoder.decode("4FE52E2B"))) {
                    // lastIndexOf returns -1 when a line has no space, so the whole line is kept.
                    libs.add(line.substring(line.lastIndexOf(' ') + 1));
                }
            }

            return scanMapEntries(libs);
        } catch (Exception e) {
            logException(KEY_HOOK, e);
        } finally {
            closeQuietly(br);
        }

        return NOT_DETECTED;
    }

    /**
     * A path containing both decoded substrings gets two reports. Every path is checked even after
     * a hit, so all findings are recorded.
     */
    public final byte[] scanMapEntries(Set<String> libs) {
        byte[] found = NOT_DETECTED;
        String suspectPackage = decodeName(SECOND_SUSPECT_PACKAGE);
        String suspectMapping = decodeName(SUSPECT_MAPPING);
        for (String lib : libs) {
            if (suspectPackage != null && lib.contains(suspectPackage)) {
                report(KEY_HOOK,
                        StringDecoder.xorDecode(StringDecoder.hexToBytes("32FA2D2AACB55E30B5FDD28999075D8C589A20651E58267522959E25BA9C7B")) + lib);
                found = FLAG_DETECTED;
            }
            if (suspectMapping != null && lib.contains(suspectMapping)) {
                report(KEY_HOOK,
                        StringDecoder.xorDecode(StringDecoder.hexToBytes("39FF202ABDA31F0E918F81")) + lib);
                found = FLAG_DETECTED;
            }
        }
        return found;
    }

    /**
     * Errors from close are logged under CLOSE_TAG instead of thrown, so a failing close in the
     * finally block cannot replace the value scanMaps returns.
     */
    public final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logException(CLOSE_TAG, e);
            }
        }
    }

    /**
     * An exception without a message is logged with its simple class name instead of null.
     */
    public final void logException(String tag, Exception e) {
        logError(tag, (e.getMessage() == null) ? e.getClass().getSimpleName() : e.getMessage());
    }
}
