package app.integrity;

import java.security.Key;

/**
 * A probe on one keystore key. It is pending while its key is in place and waits to be verified;
 * executing it creates the key, resolving it removes the key.
 */
public interface CheckProbe {
    void deleteKey() throws SecurityCheckException;

    boolean hasKey() throws SecurityCheckException;

    void createKey() throws SecurityCheckException;

    Key loadKey() throws SecurityCheckException;

    boolean verify() throws SecurityCheckException;

    /**
     * Pending depends only on whether the key exists, so a key left behind keeps the probe pending
     * across runs.
     */
    boolean isPending() throws SecurityCheckException;

    void execute() throws SecurityCheckException;

    void resolve() throws SecurityCheckException;

    /**
     * The part of a probe that CheckRunner needs to create a key on first use and verify it.
     */
    interface CryptoParams {
        boolean hasKey() throws SecurityCheckException;

        void createKey() throws SecurityCheckException;

        boolean verify() throws SecurityCheckException;
    }
}
