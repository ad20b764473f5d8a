package com.pritelio.sdk.bl.core.storage

import com.pritelio.client.preferences.base.json.SerializablePreference
import com.pritelio.sdk.keys.PritelioKeyStorage

/**
 * Where the MPC secret keys of a device are kept: the app's key storage and the ids stored there.
 */
interface SecretKeyIdsProvider {
    val keyStorage: PritelioKeyStorage?
    val mpcSecretKeyIds: SerializablePreference<HashSet<String>>
}
