/*
 * Static DOM helpers that the form model's classes share: making an empty document, parsing XML
 * text, writing a node back to text, and finding direct child elements by tag name. Every call
 * gets a fresh factory, so the helpers keep no state between calls.
 */
package com.renvaro.forms.structure;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The few DOM steps the form model repeats: a new document, the child elements of a name, and
 * XML text to and from a document.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    public static Document newDocument() {
        try {
            // A new factory and builder are made on every call, and nothing is cached.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Document parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Configuration, parse and read errors all become one unchecked
            // IllegalArgumentException that carries the parser's message.
            throw new IllegalArgumentException("The XML can't be read: " + e.getMessage(), e);
        }
    }

    public static String toString(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The declaration is left out, so the text is the bare element, such as a saved
            // group's Group element with its key and items.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The direct child elements with the given tag name, in document order.
     */
    public static List<Element> children(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        // Walks only the direct children; text and comment nodes are skipped, and so are nested
        // elements, such as the Blocks of a child Branch.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * The first direct child element with the given tag name, or null.
     */
    public static Element child(Element parent, String tagName) {
        // Builds the whole list and then takes its first entry, so it costs one full scan of the
        // children.
        List<Element> found = children(parent, tagName);
        return found.isEmpty() ? null : found.get(0);
    }
}
