/*
 * Re-enrollment errors, each with a numeric code; FailedAlgorithm, code 20, is the only one.
 */
package com.pritelio.sdk.bl.main.base.reenrollment;

public enum ReenrollmentError {
    FailedAlgorithm(20);

    private final int code;

    ReenrollmentError(int code) {
        this.code = code;
    }

    public static final ReenrollmentError[] getAll() {
        return new ReenrollmentError[]{FailedAlgorithm};
    }

    public final int getCode() {
        return code;
    }
}
