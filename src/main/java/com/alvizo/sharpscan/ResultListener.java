/*
 * Callback that receives the integer result code of an activity result event.
 */
package com.alvizo.sharpscan;

public interface ResultListener {
    void onResult(int resultCode);
}
