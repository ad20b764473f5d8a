/*
 * Shapes text for display: splitting and capitalizing words, forcing listed words to a fixed
 * casing, truncating, and converting hex strings to bytes. Many of these accept a null string and
 * hand back null or a fallback value instead of throwing.
 */
package com.pritelio.client.extensions

import java.util.Locale
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * Underscores and digits are dropped, a space is put before each capital that follows another
 * character, then the first character is uppercased: "user_Name2" becomes "userName", then "user
 * Name", then "User Name".
 */
fun camelCaps(text: String?): String? {
    text?.let {
        var result = text.replace("_", "")
            .replace("\\d+".toRegex(), "")
            .replace("(.)([A-Z])".toRegex(), "$1 $2")


        if (result.isNotEmpty())
            result = result[0].uppercaseChar() + result.substring(1, result.length)

        return result
    }
    return null
}

/**
 * Lowercases everything, then titlecases just the first character: "hELLO World" gives "Hello
 * world"; null or blank text is returned unchanged.
 */
fun capitalizeFirstChar(text: String?): String? {
    return if (!text.isNullOrBlank()) text.lowercase(Locale.getDefault())
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } else text
}

/**
 * The whole text is lowercased first, so one-character words stay lowercase: "THE A TEAM" gives
 * "The a Team".
 */
fun capitalizeFirstLetterOfEveryWord(text: String?): String? {
    return text?.lowercase(Locale.getDefault())?.split(" ")?.joinToString(" ") { item ->
        if (item.length > 1) {
            item.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        } else {
            item
        }
    }?.trimEnd()?.trim()
}

/* Replaces each case-insensitive occurrence of a listed word in the
* sentence with the word as written in the list */
fun dontCapitalize(sentence: String?, words: ArrayList<String>): String? {
    var sentenceFixed: String? = sentence
    if (sentence != null) {
        for (i in words.indices) {
            val wordCurrent = words[i]
            if (!wordCurrent.isNullOrBlank() && sentence.contains(wordCurrent, ignoreCase = true)) {
                // Only the casing of the first case-insensitive match is taken, and replace then
                // rewrites every exact occurrence of that spelling.
                val startIndex = sentence.indexOf(wordCurrent, 0, true)
                val originalWord =
                    sentence.substring(startIndex, startIndex + wordCurrent.length)
                // The non-null assertion holds because sentenceFixed starts as the non-null
                // sentence and replace never returns null.
                sentenceFixed = sentenceFixed!!.replace(originalWord, wordCurrent, false)
            }
        }
    }
    return sentenceFixed
}

/**
 * Each pair of characters becomes one byte, high digit first: "7f" gives 7 * 16 + 15 = 127, and
 * "ff" gives 255, which wraps to -1. An odd length or a non-hex character throws RuntimeException.
 */
fun String.fromHexToBinaryArray(): ByteArray {
    val len = this.length
    if (len % 2 != 0) {
        throw RuntimeException("invalid hex string")
    }
    val data = ByteArray(len / 2)
    var i = 0
    while (i < data.size) {
        val msb = hexToByte(get(2 * i))
        val lsb = hexToByte(get(2 * i + 1))
        data[i] = (msb * 16 + lsb).toByte()
        i++
    }
    return data
}

fun String.getPrefix(prefixLength: Int): String {
    if (length < prefixLength || prefixLength < 1) {
        return this
    }
    // Hyphens are removed before cutting, so "ab-c" with length 4 shrinks to "abc", substring
    // throws, and the original string comes back whole.
    return runCatching { this.replace("-", "").substring(0, prefixLength) }.getOrDefault(this)
}

/**
 * Breaks text wherever the Unicode character category changes. An uppercase letter followed by a
 * lowercase one starts its piece at that capital, so "parseHTMLString" gives "parse", "HTML" and
 * "String", joined as "Parse HTML String".
 */
fun splitCamelCase(text: String?): String?  {
    if(text.isNullOrBlank()) return text
    val chars = text.toCharArray()
    val strings = mutableListOf<String>()

    var pos = 0
    var type = Character.getType(chars[pos])
    var oldType = type
    for (i in 1 until chars.size) {
        type = Character.getType(chars[i])

        if (type != oldType) {
            if (type == Character.LOWERCASE_LETTER.toInt() && oldType == Character.UPPERCASE_LETTER.toInt()) {
                val newPos = i - 1

                // When that capital already began the current piece, as in "Ab" at the start, no
                // empty piece is added.
                if (newPos != pos) {
                    strings.add(String(chars, pos, newPos - pos))
                    pos = newPos
                }
            } else {
                strings.add(String(chars, pos, i - pos))
                pos = i
            }
            oldType = type
        }
    }

    strings.add(String(chars, pos, chars.size - pos))

    // Only the first piece is capitalized; later pieces keep their original case.
    strings[0] = capitalizeFirstLetterOfEveryWord(strings.first())!!

    return strings.joinToString(" ")
}

/**
 * A negative count, or one larger than the text, returns the whole text, while null gives an empty
 * string.
 */
fun upToChars(text: String?, charPosition: Int): String {
    return if (text == null) {
        ""
    } else if (text.length < charPosition || charPosition < 0) {
        text
    } else {
        text.subSequence(0, charPosition).toString()
    }
}

fun uppercaseWords(sentence: String?, wordsList: ArrayList<String>): String {
    var result = sentence ?: ""

    wordsList.forEach {
        // The check reads the original sentence, but each replacement builds on the previous
        // result. Matching ignores case, so the listed word "api" turns "Api" and "api" into
        // "API".
        if (sentence?.contains(it, ignoreCase = true) == true) {
            result = result.replace(it, it.uppercase(Locale.getDefault()), true)
        }
    }

    return result
}

/** adds space before and after text */
fun addSurroundingSpace(text: String?) = if (text == null) " " else " $text "

@OptIn(ExperimentalContracts::class)
fun String?.isNotNullAndNotEmpty(): Boolean {
    // After a true result, the compiler treats the receiver as non-null, so callers need no
    // further null check.
    contract { returns(true) implies (this@isNotNullAndNotEmpty != null) }
    return !(this == null || isEmpty())
}

fun String.roundedToPlaces(places: Int): String {
    // Appends a dot and places hash signs: "0" with 2 gives "0.##", and 0 adds nothing; a negative
    // count makes repeat throw IllegalArgumentException.
    return "$this${"#".repeat(places).let { if (it.isEmpty()) "" else ".$it" }}"
}
