package app.integrity;

/**
 * The checks that CheckTask runs, and the flags it saves.
 */
public final class CheckRegistry {
    public final TamperCheck tamperCheck;
    public final InstallerCheck installerCheck;
    public final SignatureCheck signatureCheck;
    // Null when the device has no CheckState.
    public final DeferredCheck deferredCheck;
    /**
     * SecurityCore hands this same BitFlags instance to every check, so a flag set by one check is
     * seen by the others and by CheckTask.
     */
    public final BitFlags flags;

    public CheckRegistry(TamperCheck tamperCheck, InstallerCheck installerCheck, SignatureCheck signatureCheck, DeferredCheck deferredCheck, BitFlags flags) {
        this.tamperCheck = tamperCheck;
        this.installerCheck = installerCheck;
        this.signatureCheck = signatureCheck;
        this.deferredCheck = deferredCheck;
        this.flags = flags;
    }
}
