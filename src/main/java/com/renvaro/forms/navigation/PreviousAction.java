package com.renvaro.forms.navigation;

/**
 * What Previous does from the page shown, so that the host can show or hide its button.
 */
public enum PreviousAction {
    Navigate,
    StartOfForm,
    StartOfGroup,
    /**
     * The page shown is both the first and the last of a read-only group.
     */
    StartAndEndOfReadOnlyGroup
}
