/*
 * Supplies the file extension of form definitions and parses such a file into a FormDefinition,
 * failing with UnknownFormException or IOException.
 */
package com.renvaro.business;

import com.renvaro.business.forms.FormDefinition;
import com.renvaro.business.forms.exceptions.UnknownFormException;

import java.io.File;
import java.io.IOException;

public interface FormLoader
{
    FormDefinition loadFormDefinition(File file) throws UnknownFormException, IOException;

    String getFormExtension();
}
