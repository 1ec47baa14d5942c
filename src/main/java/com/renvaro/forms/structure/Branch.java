package com.renvaro.forms.structure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A path through named blocks, read from
 * {@code <Branch name=".."><Block .../>...<Branch .../>...</Branch>}; the first block is where
 * the branch starts. Child branches are entered by a jump and return here at their end; only the
 * root branch's end is the end of the form.
 */
public class Branch {

    private final Structure structure;
    private final Branch parent;
    private final String name;
    /**
     * LinkedHashMap keeps file order, so the first Block element is the first block. A repeated
     * name replaces the earlier block but keeps its position.
     */
    private final Map<String, Block> blocks = new LinkedHashMap<>();
    private final List<Branch> childBranches = new ArrayList<>();

    Branch(Structure structure, Branch parent, Element element) {
        this.structure = structure;
        this.parent = parent;
        this.name = element.getAttribute("name");
        // All blocks are created before any child branch.
        for (Element blockElement : XmlUtils.children(element, "Block")) {
            Block block = new Block(this, blockElement);
            blocks.put(block.getName(), block);
        }
        for (Element branchElement : XmlUtils.children(element, "Branch")) {
            childBranches.add(new Branch(structure, this, branchElement));
        }
    }

    public Structure getStructure() {
        return structure;
    }

    public String getName() {
        return name;
    }

    public Branch getParent() {
        return parent;
    }

    public Block getFirstBlock() {
        // Throws NoSuchElementException for a branch with no Block element.
        return blocks.values().iterator().next();
    }

    /**
     * @throws IllegalArgumentException when the branch has no block of that name
     */
    public Block getBlock(String blockName) {
        Block block = blocks.get(blockName);
        if (block == null) {
            throw new IllegalArgumentException("Branch " + name + " has no block " + blockName);
        }
        return block;
    }

    boolean hasBlock(String blockName) {
        return blocks.containsKey(blockName);
    }

    public List<Block> getBlocks() {
        // A copy: changing the list does not touch the branch.
        return new ArrayList<>(blocks.values());
    }

    List<Branch> getChildBranches() {
        // The live list, not a copy.
        return childBranches;
    }

    /**
     * The direct child branch of that name, or null.
     */
    public Branch findChildBranch(String branchName) {
        for (Branch child : childBranches) {
            // Only direct children are searched; find searches the whole subtree.
            if (child.getName().equals(branchName)) {
                return child;
            }
        }
        return null;
    }

    Branch find(String branchName) {
        // Depth-first in file order, this branch before its children. When names repeat, the first
        // match wins.
        if (name.equals(branchName)) {
            return this;
        }
        for (Branch child : childBranches) {
            Branch found = child.find(branchName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Called when the branch is entered; the branch keeps nothing of it.
     */
    public void prepare() {
    }

    /**
     * Called when the branch's end is passed; the branch keeps nothing of it.
     */
    public void markComplete() {
    }

    /**
     * The root branch's end is the end of the form.
     */
    public boolean isAtEnd() {
        // Child branches return to their parent at their end, so only the root's end finishes the
        // form.
        return parent == null;
    }
}
