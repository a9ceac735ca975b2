/*
 * The callback of a cookie sync, which gets a boolean on success or a coded KingIdException on
 * failure.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdSyncCookieCallback {
    void onSuccess(boolean synced);
    void onFailed(KingIdException e);
}
