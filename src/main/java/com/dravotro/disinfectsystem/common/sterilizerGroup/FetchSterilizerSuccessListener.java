/*
 * Single no-argument callback, onsuccess, invoked on successful completion.
 */
package com.dravotro.disinfectsystem.common.sterilizerGroup;

public interface FetchSterilizerSuccessListener {

    void onsuccess();
}
