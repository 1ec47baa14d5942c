/*
 * Action and resource pair compared by value, so permissions from the Identity service can be
 * matched against ones built locally, such as by fromString.
 */
package com.renvaro.services.identity;

/**
 * A permission the Identity service grants a user: an action on a resource.
 */
public class Permission {

    private String action;
    private String resource;

    public Permission() {
    }

    public Permission(String action, String resource) {
        this.action = action;
        this.resource = resource;
    }

    /** The permission to open the named form. */
    public static Permission fromString(String formName) {
        // A form named Orders gives action Access on resource Form-Orders.
        return new Permission("Access", "Form-" + formName);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String value) {
        action = value;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String value) {
        resource = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Permission)) {
            return false;
        }
        Permission p = (Permission) o;
        // Null fields match null here, and hashCode hashes the same two fields so equal
        // permissions hash alike.
        return java.util.Objects.equals(action, p.action) && java.util.Objects.equals(resource, p.resource);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(action, resource);
    }
}
