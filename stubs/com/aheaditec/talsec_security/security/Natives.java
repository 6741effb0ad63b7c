package com.aheaditec.talsec_security.security;

import android.app.Application;
import android.os.Build;
import android.os.SystemProperties;

/**
 * Stand-in for the native checks that NativeSecurity calls. Each call reads the device state again,
 * through Java APIs whose values the host lets a test set: the build tags, the wrap property of
 * this process and the emulator's kernel property.
 */
public final class Natives {
    public static final Natives INSTANCE = new Natives();

    // Rooted: a build signed with the public test keys.
    public boolean h() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    // Hooked: the process starts under a wrapper, which is how LD_PRELOAD hooks get in.
    public boolean k() {
        return !SystemProperties.get("wrap." + Application.getProcessName()).isEmpty();
    }

    // Emulated: the kernel runs in QEMU.
    public boolean l() {
        return "1".equals(SystemProperties.get("ro.kernel.qemu"));
    }
}
