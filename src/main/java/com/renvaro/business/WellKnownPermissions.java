package com.renvaro.business;

import com.renvaro.services.identity.Permission;

/**
 * Permissions that grant more than themselves: FORM_ACCESS opens every form, GENERIC_ACCESS
 * grants everything.
 */
public final class WellKnownPermissions {

    /**
     * Both share the "Access" type and differ only in the resource pattern.
     */
    public static final Permission FORM_ACCESS = new Permission("Access", "Form-*");
    public static final Permission GENERIC_ACCESS = new Permission("Access", "*");

    private WellKnownPermissions() {
    }
}
