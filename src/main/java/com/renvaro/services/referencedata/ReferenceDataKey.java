/*
 * Holds one item name; ReferenceDataClient.requestByKeys sends the names of its keys.
 */
package com.renvaro.services.referencedata;

/**
 * Names one reference data item.
 */
public class ReferenceDataKey {

    private final String name;

    public ReferenceDataKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
