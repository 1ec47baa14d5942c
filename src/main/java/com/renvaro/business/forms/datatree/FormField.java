/*
 * Parses an XML value tree into FormValue nodes when constructed and answers lookups over it. The
 * constructor reads the stream fully and closes it. readValues builds each level recursively in
 * document order. findByValue searches the roots in turn, each with its own depth-first search, so
 * the first match in document order wins.
 */
package com.renvaro.business.forms.datatree;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.forms.structure.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A tree of values to pick from, read from XML:
 * {@code <Field><Value value="a" text="A"><Value value="a1" text="A1"/></Value></Field>}.
 */
public class FormField {

    /**
     * Top-level nodes in document order; empty when the root element has no Value children.
     */
    private final List<FormValue> values = new ArrayList<>();

    /**
     * Reads the tree from a raw resource.
     */
    public FormField(int rawResourceId) {
        this(AndroidContext.getContext().getResources().openRawResource(rawResourceId));
    }

    public FormField(InputStream input) {
        try {
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
                readValues(root, values);
            } finally {
                // Closes the stream whether parsing succeeds or not; an IOException from close is
                // reported like a read failure.
                input.close();
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new IllegalArgumentException("The value tree can't be read: " + e.getMessage(), e);
        }
    }

    private static void readValues(Element parent, List<FormValue> into) {
        for (Element element : XmlUtils.children(parent, "Value")) {
            FormValue value = new FormValue(element.getAttribute("value"), element.getAttribute("text"));
            readValues(element, value.getChildren());
            into.add(value);
        }
    }

    public List<FormValue> getValues() {
        return values;
    }

    /**
     * The node holding the value, searched depth first; null when it is missing.
     */
    public FormValue findByValue(String value) {
        // The guard is needed because FormValue.findByValue calls equals on its argument and would
        // throw on null.
        if (value == null) {
            return null;
        }
        for (FormValue root : values) {
            FormValue found = root.findByValue(value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
