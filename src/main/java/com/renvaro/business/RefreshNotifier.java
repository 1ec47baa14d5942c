/*
 * Calls onRefresh on the listener it is given, ignoring the Void value.
 */
package com.renvaro.business;

import com.renvaro.common.ListenerDispatcher;

public class RefreshNotifier extends ListenerDispatcher<Refreshable, Void>
{
    @Override
    protected void dispatch(Refreshable listener, Void value)
    {
        listener.onRefresh();
    }
}
