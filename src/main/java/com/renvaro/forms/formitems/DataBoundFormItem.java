/*
 * A text item whose choices come from an XML file. loadProperty records the dataSource property
 * and toElement writes it back out. getListItems opens and parses that file on every call, turning
 * each Item child of the root into a choice.
 */
package com.renvaro.forms.formitems;

import com.renvaro.business.forms.ListItem;
import com.renvaro.core.FileLocator;
import com.renvaro.forms.structure.FormItemInfo;
import com.renvaro.forms.structure.XmlUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A form item whose value is chosen from a list kept in a reference-data file, named by the XML
 * property "dataSource": {@code <List><Item value=".." text=".."/>...</List>}.
 */
public class DataBoundFormItem extends StringFormItem {

    public static final String FormItemType = "DataBound";

    private String dataSource;

    public DataBoundFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    /**
     * The choices read from the data source file.
     */
    public List<ListItem> getListItems() throws IOException {
        List<ListItem> items = new ArrayList<>();
        // A missing file throws FileNotFoundException, an IOException, from here; the stream is
        // opened before the try because in that case there is nothing to close.
        InputStream input = new FileInputStream(FileLocator.getFile(dataSource));
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
            for (Element item : XmlUtils.children(root, "Item")) {
                // An Item without a value or text attribute gives an empty string for it, as DOM
                // getAttribute does, rather than null.
                items.add(new ListItem(item.getAttribute("value"), item.getAttribute("text")));
            }
        } catch (SAXException | ParserConfigurationException e) {
            // Parser errors are wrapped, so callers handle only IOException, and the message keeps
            // the file name.
            throw new IOException("The list " + dataSource + " can't be read", e);
        } finally {
            input.close();
        }
        return items;
    }

    @Override
    protected void loadProperty(String name, String value) {
        super.loadProperty(name, value);
        // The base class sees every property first; only dataSource is also kept here.
        if (name.equals("dataSource")) {
            dataSource = value;
        }
    }

    @Override
    protected Element toElement() {
        Element element = super.toElement();
        // This mirrors loadProperty, so the data source is saved alongside the base class's
        // properties.
        element.appendChild(createPropertyElement(element.getOwnerDocument(), "dataSource", dataSource));
        return element;
    }

    @Override
    public String getTypeName() {
        return FormItemType;
    }
}
