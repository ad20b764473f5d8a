package com.pritelio.lib.kbase58

private const val BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

/**
 * Maps ASCII codes to alphabet positions; characters outside the alphabet map to -1.
 */
private val alphabetIndices: IntArray by lazy { IntArray(128) { BASE58_ALPHABET.indexOf(it.toChar()) } }

// Divides the number stored in this array (digits in the given base, starting at firstDigit)
// by divisor in place and returns the remainder
private fun ByteArray.divmod(firstDigit: UInt, base: UInt, divisor: UInt): UInt {
    var remainder = 0U
    var index = firstDigit
    while (index < size.toUInt()) {
        val digit = this[index.toInt()].toUByte()
        val dividend = remainder * base + digit.toUInt()
        this[index.toInt()] = (dividend / divisor).toByte()
        remainder = dividend % divisor
        index++
    }
    return remainder
}

fun ByteArray.encodeToBase58String(): String {
    // divmod overwrites the digits, so work on a copy and leave the caller's array unchanged.
    val input = copyOf(size)
    if (input.isEmpty()) {
        return ""
    }
    // Leading zero bytes are encoded as leading '1' characters
    var zeros = 0
    while (zeros < input.size && input[zeros] == 0.toByte()) {
        ++zeros
    }
    // Each byte needs about 1.37 Base58 characters, so twice the input size always fits.
    val encoded = CharArray(input.size * 2)
    var outputStart = encoded.size
    var inputStart = zeros
    while (inputStart < input.size) {
        encoded[--outputStart] = BASE58_ALPHABET[input.divmod(inputStart.toUInt(), 256U, 58U).toInt()]
        // Once the leading digit reaches zero, skip it so later divisions get shorter.
        if (input[inputStart] == 0.toByte()) {
            ++inputStart
        }
    }
    // Drop '1's produced by zero remainders; only the counted leading zero bytes add them, so [0,
    // 1] gives "12".
    while (outputStart < encoded.size && encoded[outputStart] == '1') {
        ++outputStart
    }
    while (--zeros >= 0) {
        encoded[--outputStart] = '1'
    }
    return String(encoded, outputStart, encoded.size - outputStart)
}
