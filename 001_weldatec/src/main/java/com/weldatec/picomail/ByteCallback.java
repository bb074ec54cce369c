/*
 * Receives bytes one at a time through a single accept callback.
 */
package com.weldatec.picomail;

public interface ByteCallback {
    void accept(byte b);
}
