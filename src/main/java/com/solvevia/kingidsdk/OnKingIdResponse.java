/*
 * A callback for an asynchronous request that receives either a typed result or a KingIdException.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdResponse<T> {
    void onSuccess(T result);
    void onFailed(KingIdException e);
}
