/*
 * Declares one yes-or-no query: whether the device is rooted.
 */
package com.pritelio.sdk.bl.core.root

interface RootChecker {
    fun isDeviceRooted(): Boolean
}
