/*
 * Callback that receives the SignedResult from the callback forms of sign.
 */
package com.pritelio.sdk.bl.core.storage.signature;

import org.jetbrains.annotations.NotNull;

public interface SignatureResult {

    void onSignatureResult(@NotNull final SignedResult result);

}
