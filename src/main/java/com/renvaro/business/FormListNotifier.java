package com.renvaro.business;

import com.renvaro.util.ListenerDispatcher;
import com.renvaro.util.ValueEvent;

import java.util.List;

/**
 * Translates a null event value into onFormListEmpty and any other value into onFormListLoaded.
 */
public class FormListNotifier extends ListenerDispatcher<FormListListener, ValueEvent<List<FormInfo>>>
{
    @Override
    protected void notifyListener(FormListListener listener, ValueEvent<List<FormInfo>> event)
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
