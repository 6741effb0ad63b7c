package app.integrity;

import com.aheaditec.talsec_security.security.Natives;

/**
 * Thin static facade over the native checks; each call goes to native code again and caches
 * nothing.
 */
public final class NativeSecurity {
    public static final NativeSecurity INSTANCE = new NativeSecurity();

    public static final boolean isRooted() {
        Natives natives = Natives.INSTANCE;
        return natives.h();
    }

    public static final boolean isHooked() {
        Natives natives = Natives.INSTANCE;
        return natives.k();
    }

    public static final boolean isEmulated() {
        Natives natives = Natives.INSTANCE;
        return natives.l();
    }
}
