/*
 * Copies an Editable's contents into a CharArray, converts one hex digit to its value, and
 * overwrites a CharArray with spaces.
 */
package com.pritelio.client.extensions

import android.text.Editable
import java.util.Arrays

val Editable.charArray: CharArray
    get() {
        val chars = CharArray(length)
        this.getChars(0, length, chars, 0)
        return chars
    }

/**
 * Returns the digit's value from 0 to 15, e.g. 'c' gives 12 - 'a' + 10 = 12; any non-hex character
 * throws RuntimeException.
 */
fun hexToByte(ch: Char): Byte {
    val result = when {
        ch in '0'..'9' -> ch - '0'
        ch in 'A'..'F' -> {
            ch - 'A' + 10
        }
        ch in 'a'..'f' -> {
            ch - 'a' + 10
        }
        else -> throw RuntimeException("invalid hex string")
    }
    return result.toByte()
}

fun CharArray.nullify() = Arrays.fill(this, ' ')
