package com.renvaro.forms.structure;

import com.renvaro.forms.formelements.FormElement;
import com.renvaro.forms.formelements.utils.interfaces.IElementWithValidation;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The sub-form that edits one item group at a time. While a group is started, the elements of
 * this structure are bound to that group's items; otherwise to the definition's template items.
 */
public class ChildStructure extends Structure {

    private final GroupDefinition definition;
    private ItemGroup group;

    /**
     * Reads group on every call, so this container follows startGroup and release without being
     * replaced.
     */
    private final FormDataContainer container = new FormDataContainer() {
        @Override
        public List<FormItem> getFormItems() {
            // The field is read once into a local, so the null check and the call see the same
            // group.
            ItemGroup current = group;
            return current == null ? definition.getTemplateItems() : current.getFormItems();
        }

        @Override
        public String getTransmissionType() {
            ItemGroup current = group;
            return current == null ? null : current.getTransmissionType();
        }
    };

    public ChildStructure(GroupDefinition definition, Element rootBranchElement) {
        this.definition = definition;
        loadRootBranch(rootBranchElement);
    }

    public void startGroup(ItemGroup group) {
        // Set before binding, so getContainer already answers with the group's items while the
        // elements bind.
        this.group = group;
        bindElements(getRootBranch(), group);
    }

    public void release() {
        this.group = null;
        // With null, each element clears its container and falls back to its own items.
        bindElements(getRootBranch(), null);
    }

    /**
     * Binds the elements to the items of the container, or back to their own for null.
     */
    private static void bindElements(Branch branch, FormDataContainer container) {
        for (Block block : branch.getBlocks()) {
            // getElements builds elements not yet built, so binding creates every element of every
            // block.
            for (FormElement element : block.getElements()) {
                // Elements without validation hold no container and are skipped.
                if (element instanceof IElementWithValidation) {
                    if (container == null) {
                        ((IElementWithValidation) element).clearFormDataContainer();
                    } else {
                        ((IElementWithValidation) element).setFormDataContainer(container);
                    }
                }
            }
        }
        // Child branches are bound the same way, recursively.
        for (Branch child : branch.getChildBranches()) {
            bindElements(child, container);
        }
    }

    public ItemGroup getItemGroup() {
        return group;
    }

    @Override
    public FormDataContainer getContainer() {
        return container;
    }
}
