/*
 * Receives the login outcome: a token on success, a KingIdException on failure, or a cancellation.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;

public interface OnKingIdLoginCallback {
    void onSuccess(KingIdTalkAccessToken token);
    void onFailed(KingIdException e);
    void onCancel();
}
