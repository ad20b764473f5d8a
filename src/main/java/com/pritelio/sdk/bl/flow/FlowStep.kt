package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Bundle

import com.pritelio.sdk.bl.core.storage.StorageManager

import java.io.Serializable

/**
 * Every member has a default, so a step overrides only what it needs. The interface extends
 * Serializable, so an implementation's fields must be serializable too.
 */
internal interface FlowStep : Serializable {
    val name: String
    /**
     * Does nothing by default, so a step with no work to run can leave this out.
     */
    fun start(
        context: Context,
        storageManager: StorageManager,
        extraParameters: Bundle,
        flow: Flow,
    ) {
    }

    /**
     * Does nothing by default, so going back over a step leaves stored state unchanged unless the
     * step overrides this.
     */
    fun undoStep(flow: Flow, storageManager: StorageManager, extraParameters: Bundle) {
    }

    /**
     * Query whether the user can go back to this step.
     *
     * @param flow
     * @param storageManager
     * @return true if the user can go back to this step
     */
    fun canGoBackTo(
        flow: Flow,
        storageManager: StorageManager,
    ): Boolean = true

    /**
     * Query whether this step can be repeated from next step in history
     * @param flow
     * @param storageManager
     * @param extraParameters
     * @return true if this step should be repeated
     */
    fun shouldRepeat(
        flow: Flow,
        storageManager: StorageManager,
        extraParameters: Bundle,
    ): Boolean = false

    /**
     * Query whether this step can be marked as a "completed" step.
     * For example, if the user clicked trough a Splash Screen for a duration of X seconds,
     * it can mark it as a completed step (to avoid repeating the Splash).
     * @param flow
     * @param storageManager
     * @param extraParameters
     * @return true if the step is to be marked as passed, false otherwise
     */
    fun isPassedStep(
        flow: Flow,
        storageManager: StorageManager,
        extraParameters: Bundle,
    ): Boolean = false

    /**
     * Query whether this step can be exited by using the QUIT button.
     * @return true if the step can be exited by using the QUIT button
     */
    fun canQuitFromStep(): Boolean = false

    /**
     * Query whether this step can show a BACK button.
     * @return true if the step can show a BACK button
     */
    fun canShowBackButton(storageManager: StorageManager): Boolean = true

    /**
     * Query whether from this step the user can go back to the previous step.
     *
     * @param storageManager
     * @return true if the user can go back
     */
    fun canGoBackFrom(storageManager: StorageManager): Boolean = true
}
