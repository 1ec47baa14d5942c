// Stand-in back end (not the real servers): works out the answer to a request that a form sends,
// from the request's own data and a table in the stand-in's data folder.
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

final class RequestAnswer {

    private RequestAnswer() {
    }

    /**
     * The request's data with the values of the answer row that the key item's value selects, or
     * null where no row answers that value. In
     * XML an item is an element without child elements, named by its "name" attribute or its tag;
     * in form data ({@code <Item name=".."><Value>..</Value></Item>}) it is the Item, whose value
     * is its Value child.
     */
    @SuppressWarnings("unchecked")
    static String answer(String data, boolean json, String key, Map<String, Object> answers) {
        if (json) {
            Map<String, Object> values = new LinkedHashMap<>((Map<String, Object>) Json.parse(data));
            Object row = answers.get(String.valueOf(values.get(key)));
            if (row == null) {
                return null;
            }
            values.putAll((Map<String, Object>) row);
            return Json.write(values);
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
            Map<String, Element> items = new LinkedHashMap<>();
            NodeList all = doc.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                if (e.getTagName().equals("Item")) {
                    items.put(e.getAttribute("name"), e);
                } else if (!hasChildElements(e) && !e.getTagName().equals("Value")) {
                    items.put(e.hasAttribute("name") ? e.getAttribute("name") : e.getTagName(), e);
                }
            }
            Element keyItem = items.get(key);
            Map<String, Object> row = keyItem == null ? null : (Map<String, Object>) answers.get(keyItem.getTextContent().trim());
            if (row == null) {
                return null;
            }
            for (Map.Entry<String, Object> v : row.entrySet()) {
                if (items.containsKey(v.getKey())) {
                    Element item = items.get(v.getKey());
                    (item.getTagName().equals("Item") ? value(item) : item).setTextContent(String.valueOf(v.getValue()));
                }
            }
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("The request data is not readable", e);
        }
    }

    /**
     * The Value child of a form-data Item, added where the item has none yet.
     */
    private static Element value(Element item) {
        for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("Value")) {
                return (Element) n;
            }
        }
        return (Element) item.appendChild(item.getOwnerDocument().createElement("Value"));
    }

    private static boolean hasChildElements(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }
}
