/*
 * Holds x and y strings from JSON keys "x" and "y"; isEmpty is true if either one is blank.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class MPCCoordinate(@SerializedName("x") val x: String = "", @SerializedName("y") val y: String = "") {

    fun isEmpty(): Boolean {
        return x.isEmpty() || y.isEmpty()
    }
}
