/*
 * Callback for objects that react to a refresh signal.
 */
package com.renvaro.business;

public interface Refreshable
{
    void onRefresh();
}
