package com.renvaro.forms.navigation;

/**
 * The kinds of layout element: the end of a page, the end of a column, or a hidden element that
 * breaks nothing.
 */
public enum LayoutType {
    /**
     * Only PageBreak ends a page. The other two keep the page going.
     */
    PageBreak,
    ColumnBreak,
    Hidden
}
