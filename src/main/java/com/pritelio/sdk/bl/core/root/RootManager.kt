/*
 * Decides whether the device is rooted by extending RootBeer and answering through the RootChecker
 * interface. Callers share one lazily created instance with RootBeer's own logging turned off.
 * Each overridden check returns the parent's result and logs a warning when that check detects
 * root.
 */
package com.pritelio.sdk.bl.core.root

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.scottyab.rootbeer.RootBeer
import com.pritelio.sdk.bl.logger.Logger

class RootManager private constructor(context: Context) : RootBeer(context), RootChecker {

    companion object {
        /**
         * Settable so tests can inject a RootChecker. Once set, getInstance returns it and ignores
         * the context argument.
         */
        @VisibleForTesting
        var instance : RootChecker? = null

        /**
         * Not synchronized, so concurrent first calls may each build an instance, and the last
         * assignment wins.
         */
        fun getInstance(context : Context) : RootChecker {
            if (instance == null) {
                val newInstance = RootManager(context)
                newInstance.setLogging(false)
                instance = newInstance
            }

            return instance!!
        }
    }

    override fun isDeviceRooted(): Boolean {
        return isRooted()
    }

    /**
     * Returns the flag unchanged, so each override keeps the parent's result and only adds the
     * warning.
     */
    private fun logIfDetected(detected: Boolean, reason: String): Boolean {
        if (detected) {
            Logger.w("DEVICE IS NOT ALLOWED: ${reason}")
        }
        return detected
    }

    override fun checkSuExists(): Boolean {
        return logIfDetected(super.checkSuExists(), "su exists")
    }

    override fun checkForRWPaths(): Boolean {
        return logIfDetected(super.checkForRWPaths(), "RW paths changed")
    }

    override fun checkForNativeLibraryReadAccess(): Boolean {
        return logIfDetected(super.checkForNativeLibraryReadAccess(), "Native libs read access")
    }

    override fun checkForDangerousProps(): Boolean {
        return logIfDetected(super.checkForDangerousProps(), "dangerous properties detected")
    }

    override fun checkForRootNative(): Boolean {
        return logIfDetected(super.checkForRootNative(), "Has root native")
    }
}
