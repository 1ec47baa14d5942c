package com.renvaro.forms.structure;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The sub-form that edits one item group at a time. While a group is started, the elements of
 * this structure find their items in that group.
 */
public class ChildStructure extends Structure {

    private ItemGroup group;

    private final FormDataContainer container = new FormDataContainer() {
        @Override
        public List<FormItem> getFormItems() {
            ItemGroup current = group;
            return current == null ? Collections.<FormItem>emptyList() : current.getFormItems();
        }

        @Override
        public String getTransmissionType() {
            ItemGroup current = group;
            return current == null ? null : current.getTransmissionType();
        }
    };

    public ChildStructure(Element rootBranchElement) {
        loadRootBranch(rootBranchElement);
    }

    public void startGroup(ItemGroup group) {
        this.group = group;
    }

    public void release() {
        this.group = null;
    }

    public ItemGroup getItemGroup() {
        return group;
    }

    @Override
    public FormDataContainer getContainer() {
        return container;
    }
}
