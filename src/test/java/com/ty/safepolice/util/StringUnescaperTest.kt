/*
 * Checks StringUnescaper.unescape: backslash escapes for newline, tab and four hex digits (either
 * case) are decoded; other or cut-short escapes stay as written, and null gives null.
 */
package com.ty.safepolice.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StringUnescaperTest {
    @Test
    fun unescapesControlAndUnicodeEscapes() {
        assertEquals("a\nb\tc\u4e2d\u00e9", StringUnescaper.unescape("a\\nb\\tc\\u4e2d\\u00E9"))
    }

    @Test
    fun keepsWhatIsNoEscape() {
        assertEquals("x\\", StringUnescaper.unescape("x\\"))
        assertEquals("\\q", StringUnescaper.unescape("\\q"))
        assertEquals("\\u12", StringUnescaper.unescape("\\u12"))
        assertEquals("\\uzz12", StringUnescaper.unescape("\\uzz12"))
        assertNull(StringUnescaper.unescape(null))
    }
}
