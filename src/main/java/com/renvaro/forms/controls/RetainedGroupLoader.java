/*
 * Callback for handing a retained ItemGroup to its implementer to load.
 */
package com.renvaro.forms.controls;

import com.renvaro.forms.structure.ItemGroup;

public interface RetainedGroupLoader {

    void loadRetainedGroup(ItemGroup itemGroup);
}
