package com.renvaro.forms.navigation;

/**
 * What Next does from the page shown, so that the host can label its button.
 */
public enum NextAction {
    /**
     * Navigate means another page follows. Each other value names the end that has been reached.
     */
    Navigate,
    EndOfBranch,
    EndOfForm,
    EndOfReadOnlyForm,
    EndOfGroup,
    EndOfSubForm
}
