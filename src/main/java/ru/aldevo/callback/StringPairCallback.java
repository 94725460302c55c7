/*
 * Callback contract that receives two strings in a single handle call.
 */
package ru.aldevo.callback;

public interface StringPairCallback {
    void handle(String first, String second);
}
