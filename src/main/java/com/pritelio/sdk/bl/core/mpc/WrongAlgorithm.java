/*
 * Error whose message appends the given algorithm number, so 7 gives "Unexpected algorithm:7".
 */
package com.pritelio.sdk.bl.core.mpc;

public final class WrongAlgorithm extends MPCMessageError {
    public WrongAlgorithm(int algorithm) {
        super("Unexpected algorithm:" + algorithm);
    }
}
