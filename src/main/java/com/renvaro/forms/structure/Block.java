package com.renvaro.forms.structure;

import com.renvaro.business.forms.exceptions.InvalidBlockNameException;
import com.renvaro.common.ValueEvent;
import com.renvaro.forms.FormsInitializer;
import com.renvaro.forms.events.BooleanListener;
import com.renvaro.forms.events.BooleanValueDispatcher;
import com.renvaro.forms.events.StringValueDispatcher;
import com.renvaro.forms.events.TextListener;
import com.renvaro.forms.formelements.FormElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A named run of elements in a branch, read from
 * {@code <Block name=".." nextBlock=".." preventNavigationBack="false"><Element .../>...</Block>}.
 * The next block is named; "[End]" (also when nextBlock is left out) marks the branch's last
 * block. The elements are built through the registered element types when first asked for. The
 * next block name may change while the form is filled in, and its listeners are told.
 */
public class Block {

    /**
     * getNextBlock throws for this name unless the branch has a block actually called "[End]", so
     * check for it first.
     */
    public static final String EndBlockName = "[End]";

    private final Branch branch;
    private final Element element;
    private final String name;
    private List<FormElement> elements;
    private String nextBlockName;
    private final boolean preventNavigationBack;
    private final StringValueDispatcher nextBlockChangedDispatcher = new StringValueDispatcher();
    private final BooleanValueDispatcher preventNavigationBackChangedDispatcher = new BooleanValueDispatcher();

    Block(Branch branch, Element element) {
        this.branch = branch;
        this.element = element;
        this.name = element.getAttribute("name");
        // With no nextBlock attribute, this block is the branch's last.
        this.nextBlockName = element.hasAttribute("nextBlock") ? element.getAttribute("nextBlock") : EndBlockName;
        // Only "true", in any case, gives true. A missing or other value gives false.
        this.preventNavigationBack = Boolean.parseBoolean(element.getAttribute("preventNavigationBack"));
    }

    public String getName() {
        return name;
    }

    public Branch getBranch() {
        return branch;
    }

    /**
     * Synchronized so that callers racing on first use share one list. The field is set only after
     * the whole list is built, so if createElement throws, the next call tries again.
     */
    public synchronized List<FormElement> getElements() {
        if (elements == null) {
            List<FormElement> built = new ArrayList<>();
            for (Element elementXml : XmlUtils.children(element, "Element")) {
                // Each element is created with this block as its owner.
                built.add(FormsInitializer.createElement(this, elementXml));
            }
            elements = built;
        }
        return elements;
    }

    /**
     * Where the elements of this block find their items.
     */
    public FormDataContainer getContainer() {
        return branch.getStructure().getContainer();
    }

    public String getNextBlockName() {
        return nextBlockName;
    }

    public void setNextBlockName(String value) {
        // An equal value changes nothing and tells no listener. A null value throws
        // NullPointerException.
        if (!value.equals(nextBlockName)) {
            nextBlockName = value;
            // Listeners receive this block as the source, with the new name.
            nextBlockChangedDispatcher.dispatch(new ValueEvent<String>(this, value));
        }
    }

    /**
     * @throws InvalidBlockNameException when the branch holds no block of the next block's name
     */
    public Block getNextBlock() {
        // Checked first so that the error names both the branch and the missing block.
        if (!branch.hasBlock(nextBlockName)) {
            throw new InvalidBlockNameException("Branch " + branch.getName() + " has no block " + nextBlockName);
        }
        return branch.getBlock(nextBlockName);
    }

    public boolean getPreventNavigationBack() {
        return preventNavigationBack;
    }

    public void registerNextBlockChangedListener(TextListener listener) {
        nextBlockChangedDispatcher.addListener(listener);
    }

    public void unregisterNextBlockChangedListener(TextListener listener) {
        nextBlockChangedDispatcher.removeListener(listener);
    }

    public void registerPreventNavigationBackChangedListener(BooleanListener listener) {
        preventNavigationBackChangedDispatcher.addListener(listener);
    }

    public void unregisterPreventNavigationBackChangedListener(BooleanListener listener) {
        preventNavigationBackChangedDispatcher.removeListener(listener);
    }
}
