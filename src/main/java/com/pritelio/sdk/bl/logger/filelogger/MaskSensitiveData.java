/*
 * Regular expressions for sensitive log fields, where group one captures the key and group two
 * captures its value, for example "auth_token=abc" giving "abc".
 */
package com.pritelio.sdk.bl.logger.filelogger;

import org.jetbrains.annotations.NotNull;

public enum MaskSensitiveData{
    AUTH_TOKEN("(auth[_\\s-]token)[=:\"\\s]*(\\w*)"),
    MTA_REQUESTS("(mta[_\\s-]requests)[=:\"\\s]*(\\[(.*?)\\])"),
    MTA_RESPONSES("(mta[_\\s-]responses)[=:\"\\s]*(\\[(.*?)\\])"),
    /**
     * The pattern accepts backslashes and a quote after the key, so escaped JSON such as
     * recipients\":[...] matches, and the lazy match stops at the first closing bracket.
     */
    RECIPIENTS("(recipients\\\\*\"?)[=:\"\\s]*(\\[(.*?)\\])"),
    SHARE_COMMITMENTS("(share_commitments\\\\*\"?)[=:\"\\s]*(\\{(.*?)\\})"),
    DECOMMITMENT("(decommitment\\\\*\"?)[=:\"\\s]*(\\{(.*?)\\})"),
    COEFFICIENT_PROOFS("(coefficient_proofs\\\\*\"?)[=:\"\\s]*(\\[(.*?)\\])");

    @NotNull
    private final String regEx;

    MaskSensitiveData(String regEx) {
        this.regEx = regEx;
    }

    @NotNull
    public final String getRegEx() {
        return regEx;
    }
}
