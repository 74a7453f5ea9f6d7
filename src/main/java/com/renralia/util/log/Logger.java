/*
 * Writes debug and info lines to the Android log under the given tag, with the varargs messages
 * joined by single spaces into one line.
 */
package com.renralia.util.log;

import android.util.Log;

/**
 * ログ出力。複数のメッセージは空白で繋げて1行にする
 */
public class Logger {

    public static void debug(String tag, String... messages) {
        Log.d(tag, join(messages));
    }

    public static void info(String tag, String... messages) {
        Log.i(tag, join(messages));
    }

    /**
     * No messages gives an empty line, and a null element is written as the text "null".
     */
    private static String join(String... messages) {
        return String.join(" ", messages);
    }
}
