package com.renvaro.business;

import com.renvaro.util.ListenerDispatcher;

/**
 * Calls onRefresh on every Refreshable; there is no event payload.
 */
public class RefreshNotifier extends ListenerDispatcher<Refreshable, Void>
{
    @Override
    protected void notifyListener(Refreshable listener, Void value)
    {
        listener.onRefresh();
    }
}
