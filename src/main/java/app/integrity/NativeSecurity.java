package app.integrity;

import com.aheaditec.talsec_security.security.Natives;

/**
 * Offers three static boolean checks, each a direct call on the shared Natives instance; the
 * INSTANCE singleton holds no state.
 */
public final class NativeSecurity {
    public static final NativeSecurity INSTANCE = new NativeSecurity();

    public static final boolean isRooted() {
        return Natives.INSTANCE.h();
    }

    public static final boolean isHooked() {
        return Natives.INSTANCE.k();
    }

    public static final boolean isEmulated() {
        return Natives.INSTANCE.l();
    }
}
