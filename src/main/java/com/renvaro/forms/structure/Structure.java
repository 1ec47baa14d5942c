package com.renvaro.forms.structure;

import org.w3c.dom.Element;

/**
 * A tree of branches read from a {@code <Branch>} element, whose elements take their items from
 * the structure's container.
 */
public abstract class Structure {

    private Branch rootBranch;

    /**
     * Reads the branch tree; called by subclasses once their container can be asked for.
     */
    protected void loadRootBranch(Element rootBranchElement) {
        // The root has no parent branch. The whole tree is read now and replaces any earlier root.
        rootBranch = new Branch(this, null, rootBranchElement);
    }

    public Branch getRootBranch() {
        return rootBranch;
    }

    /**
     * The branch of that name anywhere in the tree.
     *
     * @throws IllegalArgumentException when there is none
     */
    public Branch findBranch(String name) {
        // rootBranch is null until loadRootBranch has run, and this line then throws
        // NullPointerException.
        Branch branch = rootBranch.find(name);
        if (branch == null) {
            throw new IllegalArgumentException("The form has no branch " + name);
        }
        return branch;
    }

    /**
     * Where the elements of this structure find their items.
     */
    public abstract FormDataContainer getContainer();
}
