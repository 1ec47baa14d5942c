package com.renvaro.services.referencedata;

/**
 * A reference data item: the file name it is stored under (such as {@code <form id>.form}), its
 * type, its version and its size in bytes.
 */
public class ReferenceDataItem {

    private final String name;
    private final String type;
    private final int version;
    private final int size;

    /**
     * The client reads version and size with optInt, so a missing value arrives as 0. They are
     * sent back unchanged in lists of held items.
     */
    public ReferenceDataItem(String name, String type, int version, int size) {
        this.name = name;
        this.type = type;
        this.version = version;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public int getSize() {
        return size;
    }
}
