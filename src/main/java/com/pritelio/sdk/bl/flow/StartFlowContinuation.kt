/*
 * Extension on Flow that logs a starting-flow message and then continues the flow; the message is
 * passed as a function, producing its text when invoked.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger

internal fun Flow.continueStartedFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
    Logger.d(StartingFlowMessage(storageManager, this@continueStartedFlow))
    this@continueStartedFlow.continueFlow(context, storageManager, extraParams)
}
