/*
 * Receives form list updates: either an empty signal or the loaded details.
 */
package com.renvaro.business;

import java.util.List;

public interface FormListListener
{
    void onFormListEmpty();
    void onFormListLoaded(List<FormInfo> formDetails);
}
