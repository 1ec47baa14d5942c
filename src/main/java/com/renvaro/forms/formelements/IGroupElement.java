package com.renvaro.forms.formelements;

import com.renvaro.forms.structure.FormItem;

/**
 * An element that shows an item group list; its item is the group's definition and its control
 * reopens a retained group.
 */
public interface IGroupElement {

    /**
     * The group elements take both from their element base classes.
     */
    String getId();

    FormItem getItem();
}
