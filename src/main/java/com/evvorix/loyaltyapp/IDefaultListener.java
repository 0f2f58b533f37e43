/*
 * Generic callback that delivers either a result of type R or a failure message.
 */
package com.evvorix.loyaltyapp;

public interface IDefaultListener<R> {
    void onCompleted(R result);
    void onFailed(String message);
}
