/*
 * Routes each form list event to a listener: a null value calls onFormListEmpty, and any other
 * value calls onFormListLoaded with that list.
 */
package com.renvaro.business;

import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.ValueEvent;

import java.util.List;

public class FormListNotifier extends ListenerDispatcher<FormListListener, ValueEvent<List<FormInfo>>>
{
    @Override
    protected void dispatch(FormListListener listener, ValueEvent<List<FormInfo>> event)
    {
        if (event.getValue() == null)
        {
            listener.onFormListEmpty();
        }
        else
        {
            listener.onFormListLoaded(event.getValue());
        }
    }
}
