/*
 * Byte and char array helpers for hex encoding, SHA-256 hashing, UTF-8 conversion, random filling
 * and zeroing; fromHexString reverses toHexString.
 */
package com.pritelio.client.preferences.base

import com.pritelio.logger.Logger

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Arrays

/**
 * Zeroes the array in place; zeroBytes does the same but returns the array for chaining.
 */
fun ByteArray.nullify() {
    for (i in this.indices) {
        this[i] = 0x00
    }
}

/**
 * Fills the receiver itself with secure random bytes and returns that same array.
 */
fun ByteArray.withRandomBytes() = apply {
    SecureRandom().nextBytes(this)
}

val hexChars = "0123456789abcdef".toCharArray()

/**
 * If SHA-256 is unavailable, digest stays null and the result is the empty string.
 */
fun String.sha256Hash() : String {
    var digest: MessageDigest? = null
    var hash : ByteArray? = null

    try {
        digest = MessageDigest.getInstance("SHA-256")
    } catch (e: NoSuchAlgorithmException) {
        Logger.w("failed to create a sha", e)
    }

    digest?.reset()
    hash = digest?.digest(toByteArray())

    return bytesToHex(hash ?: byteArrayOf())
}

private fun bytesToHex(bytes: ByteArray) : String {
    val hex = StringBuilder(2 * bytes.size)
    for (byte in bytes) {
        hex.append(String.format("%02x", byte))
    }
    return hex.toString()
}

/**
 * Reads two characters per byte, so "ff" parses to 255 and toByte wraps it to -1; an odd length
 * throws IllegalArgumentException.
 */
fun String.fromHexString(): ByteArray {
    require(length % 2 == 0) { "Must have an even length" }

    return ByteArray(length / 2) {
        Integer.parseInt(this, it * 2, (it + 1) * 2, 16).toByte()
    }
}

fun ByteArray.zeroBytes() = apply {
    for (i in this.indices) {
        this[i] = 0x00
    }
}

/**
 * Null and empty arrays both count as all zero.
 */
fun ByteArray?.isZeroBytes(): Boolean {
    if (this == null) {
        return true
    }
    for (element in this) {
        if (element != 0x00.toByte()) {
            return false
        }
    }
    return true
}

fun ByteArray?.isNotZeroBytes(): Boolean {
    return !this.isZeroBytes()
}

fun ByteArray.toHexString() : String {
    val chars = CharArray(size * 2)
    forEachIndexed { index, byte ->
        val octet = byte.toInt()
        // toInt sign-extends, so byte -1 becomes 0xFFFFFFFF; the two masks then give nibbles 15
        // and 15, hence "ff".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        chars[index * 2] = hexChars[firstIndex]
        chars[index * 2 + 1] = hexChars[secondIndex]
    }
    return chars.joinToString("")
}

fun CharArray.toBytes(): ByteArray {
    // The encoder's backing array can be longer than its data, so only bytes up to limit are
    // copied; toChars trims the same way.
    val byteBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(this))
    return Arrays.copyOf(byteBuffer.array(), byteBuffer.limit())
}

fun ByteArray.toChars(): CharArray {
    val charBuffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(this))
    return Arrays.copyOf(charBuffer.array(), charBuffer.limit())
}
