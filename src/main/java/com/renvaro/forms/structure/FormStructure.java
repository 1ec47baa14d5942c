package com.renvaro.forms.structure;

import org.w3c.dom.Element;

/**
 * The structure of a whole form; its elements take their items from the form document.
 */
public class FormStructure extends Structure {

    private final FormDocument document;

    FormStructure(FormDocument document, Element rootBranchElement) {
        // Set before loadRootBranch, because the branches it builds take their items from
        // getContainer, which returns this field.
        this.document = document;
        loadRootBranch(rootBranchElement);
    }

    @Override
    public FormDataContainer getContainer() {
        return document;
    }
}
