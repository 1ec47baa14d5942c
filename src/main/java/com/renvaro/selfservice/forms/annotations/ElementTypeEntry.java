package com.renvaro.selfservice.forms.annotations;

/**
 * An element class, by name, with the element type name it is known by. Two entries are equal
 * when both names are.
 */
public final class ElementTypeEntry {

    private final String className;
    private final String typeName;

    public ElementTypeEntry(String className, String typeName) {
        this.className = className;
        this.typeName = typeName;
    }

    public String getClassName() {
        return className;
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public boolean equals(Object other) {
        // Neither name may be null: equals and hashCode call methods on both.
        return other instanceof ElementTypeEntry && className.equals(((ElementTypeEntry) other).className)
                && typeName.equals(((ElementTypeEntry) other).typeName);
    }

    @Override
    public int hashCode() {
        // Built from the same two names as equals, so equal entries hash alike.
        return className.hashCode() * 31 + typeName.hashCode();
    }
}
