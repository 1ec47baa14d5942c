package com.renvaro.forms.navigation;

/**
 * One page the user has been shown: the branch and block, and the range of the block's elements
 * on the page.
 */
public class HistoryEntry {

    private final String branchName;
    private final String blockName;
    /**
     * Both indexes point into the block's element list. NavigationHistory stores them as "first"
     * and "last".
     */
    private final int firstIndex;
    private final int lastIndex;

    public HistoryEntry(String branchName, String blockName, int firstIndex, int lastIndex) {
        this.branchName = branchName;
        this.blockName = blockName;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getBlockName() {
        return blockName;
    }

    /**
     * The first element of the page.
     */
    public int getIndex() {
        return firstIndex;
    }

    /**
     * Package-private: only the navigation package reads the page's end, as NavigationHistory does
     * when saving.
     */
    int getLastIndex() {
        return lastIndex;
    }
}
