package com.renvaro.selfservice.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The element type name (the type attribute of a form file's Element) that an element class is
 * built for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FormElementType {
    /**
     * Kept at run time so that the name can be read from the class by reflection.
     */
    String name();
}
