package com.renvaro.forms.structure;

/**
 * How far a linked task has got.
 */
public enum TaskStatus {
    /**
     * Declared in order of progress, so ordinal and compareTo rank them that way.
     */
    NotStarted,
    InProgress,
    Completed
}
