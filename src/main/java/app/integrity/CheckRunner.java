/*
 * Runs a CryptoParams probe as a detection check: if hasKey reports no key it calls createKey
 * first, then returns what verify reports. check declares SecurityCheckException and catches
 * nothing.
 */
package app.integrity;

public class CheckRunner implements DetectionCheck {

    public final CheckProbe.CryptoParams cryptoParams;

    public CheckRunner(CheckProbe.CryptoParams cryptoParams) {
        this.cryptoParams = cryptoParams;
    }

    @Override
    public boolean check() throws SecurityCheckException {
        if (!this.cryptoParams.hasKey()) {
            this.cryptoParams.createKey();
        }
        return this.cryptoParams.verify();
    }
}
