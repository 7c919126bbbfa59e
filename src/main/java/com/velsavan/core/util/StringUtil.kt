/*
 * Builds strings: joins a collection with the separator placed only between neighbours, and draws
 * random strings from 62 letters and digits.
 */
package com.velsavan.core.util

import kotlin.random.Random

object StringUtil {
    @JvmStatic
    fun join(separator: String, elements: Collection<String?>?): String {
        if (elements == null) {
            return ""
        }
        val buffer = StringBuffer()
        val it = elements.iterator()
        while (it.hasNext()) {
            buffer.append(it.next())
            if (it.hasNext()) {
                buffer.append(separator)
            }
        }
        return buffer.toString()
    }

    @JvmStatic
    fun genRandom(length: Int): String {
        // A length of zero or less gives an empty range, so the result is an empty string.
        val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return (1..length).map { chars[Random.nextInt(0, chars.size)] }.joinToString("")
    }
}
