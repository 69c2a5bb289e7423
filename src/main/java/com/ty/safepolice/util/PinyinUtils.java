package com.ty.safepolice.util;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Chinese characters to toneless pinyin ("张三" -> "zhang san"); ASCII stays as it is.
 * Needs ICU (API 24+); older systems get the text back unchanged.
 */
public class PinyinUtils {

    public String getPingYin(String input) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Transliterator.getInstance("Han-Latin; Latin-ASCII").transliterate(input);
        }
        return input;
    }
}
