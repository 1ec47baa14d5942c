/*
 * Reads a form definition file as XML into a DOM document and loads it into a FormDocument, which
 * is returned as the FormDefinition. Configuration, parse and read failures are rethrown as
 * UnknownFormException, with a localized message naming the file.
 */
package com.renvaro.selfservice;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.FormLoader;
import com.renvaro.business.forms.FormDefinition;
import com.renvaro.business.forms.exceptions.UnknownFormException;
import com.renvaro.forms.structure.FormDocument;
import com.renvaro.logging.Logger;
import com.renvaro.selfservice.ongo.R;
import com.renvaro.services.logging.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FormDefinitionLoader implements FormLoader {
    @Override
    public String getFormExtension() {
        // The extension of the form definition files this loader handles.
        return ".form";
    }

    @Override
    public FormDefinition loadFormDefinition(File file) throws UnknownFormException, IOException {
        // The stream is opened outside the try, so a missing file surfaces as a plain IOException
        // and the finally block does not run.
        InputStream inputStream = new FileInputStream(file);

        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(inputStream);
            FormDocument formDocument = new FormDocument();
            formDocument.load(doc);
            return formDocument;
        } catch (ParserConfigurationException e) {
            throw new UnknownFormException(AndroidContext.getContext().getString(R.string.business_error_loading_form_definition_from_file, file), e);
        } catch (SAXException e) {
            throw new UnknownFormException(AndroidContext.getContext().getString(R.string.business_error_loading_form_definition_from_file, file), e);
        } catch (IOException e) {
            throw new UnknownFormException(AndroidContext.getContext().getString(R.string.business_error_loading_form_definition_from_file, file), e);
        } finally {
            // Closes the stream on every path after it opened. The log line is written whether
            // loading succeeded or failed.
            inputStream.close();
            Logger.log(LogLevel.Information,"Done loading form definition for " + file);
        }
    }
}
