package com.renvaro.business.forms.doorstep;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of a doorstep schedule tree (at most five deep). A level knows the path above it, so
 * it answers for the caption and image of each level from the first down to its own.
 */
public class DoorstepLevel {

    private final String id;
    private final String caption;
    private final String image;
    private final boolean requiresLocation;
    private final DoorstepLevel parent;
    private final List<DoorstepLevel> children = new ArrayList<>();

    public DoorstepLevel(String id, String caption, String image, boolean requiresLocation, DoorstepLevel parent) {
        this.id = id;
        this.caption = caption;
        this.image = image;
        this.requiresLocation = requiresLocation;
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getImage() {
        return image;
    }

    public DoorstepLevel getParent() {
        return parent;
    }

    /**
     * The live list, filled by DoorstepGroup while reading.
     */
    public List<DoorstepLevel> getChildren() {
        return children;
    }

    public boolean requiresLocation() {
        return requiresLocation;
    }

    public int getDepth() {
        // Walks up to the root on every call: 1 for a top level, 3 for a grandchild.
        return parent == null ? 1 : parent.getDepth() + 1;
    }

    /**
     * The level at the given depth on the path to this one, or null below this level.
     */
    private DoorstepLevel getLevel(int depth) {
        DoorstepLevel level = this;
        if (depth > getDepth()) {
            return null;
        }
        while (level.getDepth() > depth) {
            level = level.parent;
        }
        return level;
    }

    /**
     * Null when this level is shallower than the depth asked for.
     */
    private String captionAt(int depth) {
        DoorstepLevel level = getLevel(depth);
        return level == null ? null : level.caption;
    }

    private String imageAt(int depth) {
        DoorstepLevel level = getLevel(depth);
        return level == null ? null : level.image;
    }

    /**
     * The getters stop at depth 5, the deepest a tree goes.
     */
    public String getLevel1Caption() {
        return captionAt(1);
    }

    public String getLevel2Caption() {
        return captionAt(2);
    }

    public String getLevel3Caption() {
        return captionAt(3);
    }

    public String getLevel4Caption() {
        return captionAt(4);
    }

    public String getLevel5Caption() {
        return captionAt(5);
    }

    public String getLevel1Image() {
        return imageAt(1);
    }

    public String getLevel2Image() {
        return imageAt(2);
    }

    public String getLevel3Image() {
        return imageAt(3);
    }

    public String getLevel4Image() {
        return imageAt(4);
    }

    public String getLevel5Image() {
        return imageAt(5);
    }

    @Override
    public String toString() {
        return caption;
    }
}
