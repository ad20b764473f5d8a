/*
 * Lists the key algorithms. @Keep stops code shrinking from removing or renaming the enum's names.
 */
package com.pritelio.sdk.keys;

import androidx.annotation.Keep;

@Keep
public enum Algorithm {
    MPC_ECDSA_SECP256K1
}
