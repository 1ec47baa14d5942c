/*
 * Lists the form element classes and the element type name each one is registered under. Each call
 * builds and returns a new HashSet, so changes a caller makes to it do not reach other callers.
 */
package com.renvaro.forms.elementtypes;

import com.renvaro.selfservice.forms.annotations.ElementTypeEntry;

import java.util.HashSet;
import java.util.Set;

public final class ElementTypes {
    /**
     * Pairs a fully qualified element class name with its type name. 29 pairs are added. Some type
     * names, such as Listbox, Combobox and RadioButtons, are shared by two classes, so a type name
     * alone does not identify one class.
     */
    public static final Set<ElementTypeEntry> getElementTypes() {
        Set<ElementTypeEntry> elementTypes = new HashSet<ElementTypeEntry>();

        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.GroupElement", "Group"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.DatePickerElement", "DatePicker"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.LocationPickerFormElement", "LocationPicker"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.OptionComboBoxElement", "Combobox"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.OptionsListRadioButtonElement", "RadioButtons"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.SignatureFormElement", "Signature"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.OptionsListBoxElement", "Listbox"));
        // Same Listbox name as the entry above, but for the data-bound element class.
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.DataBoundListBoxElement", "Listbox"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.DecimalBoxElement", "DecimalBox"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.GroupDataGridElement", "Data Grid"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.DateTimePickerElement", "DateTimePicker"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.PageBreakElement", "PageBreak"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.SpacerFormElement", "Spacer"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.TimePickerElement", "TimePicker"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.ImageFormElement", "Image"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.DoorStepSchedulePickerElement", "DoorStepSchedulePicker"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.ColumnBreakElement", "ColumnBreak"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.PasswordBoxElement", "Passwordbox"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.IntegerBoxElement", "IntegerBox"));
        // Type names are taken as written, spaces included, as here and in Data Grid and Image
        // Resource.
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.CallButtonElement", "Call Button"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.BranchButtonElement", "BranchButton"));
        // Second class under RadioButtons, beside the options-list radio button element.
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.MultiOptionListRadioButtonElement", "RadioButtons"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.RequestButtonElement", "RequestButton"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.ImageResourceFormElement", "Image Resource"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.EventButtonElement", "EventButton"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.LabelElement", "Label"));
        // Second class under Combobox, beside the option combo box element.
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.DataBoundComboBoxElement", "Combobox"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.DataTreeValuePickerElement", "DataTreePicker"));
        elementTypes.add(new ElementTypeEntry("com.renvaro.forms.formelements.TextBoxElement", "Textbox"));

        // A HashSet keeps no insertion order, so callers get the entries in an unspecified order.
        return elementTypes;
    }
}
