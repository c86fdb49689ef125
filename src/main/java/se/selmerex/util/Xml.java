package se.selmerex.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import se.selmerex.revival.IRevivalMessage;

/**
 * Static DOM helpers. Parse helpers return null when the input is not well-formed xml.
 */
public final class Xml {
    /** Lets the caller steer {@link #mergeXmlNodes(Node, Node, OnXmlNodeMergeListener)}. */
    public interface OnXmlNodeMergeListener {
        /** Asked before textValue is set on the destination element textNode; false leaves it alone. */
        boolean onTextNodeCreate(Node textNode, String textValue);

        /** Asked when an element of that name exists; true = append a copy of the source element, false = merge into it. */
        boolean onDestinationNodeExists(Node destinationNode, String nodeName);
    }

    /**
     * No instances: every member is static.
     */
    private Xml() {
    }

    // Parsing

    public static Document domDocumentFromInputStream(InputStream stream) {
        // Never throws on bad input: any read or parse failure gives null.
        return parse(new InputSource(stream));
    }

    public static Element rootElementFromInputStream(InputStream stream) {
        Document doc = domDocumentFromInputStream(stream);
        return doc == null ? null : doc.getDocumentElement();
    }

    public static Element stringToElement(String xml) {
        // The null check is needed here because a StringReader over null would fail outside
        // parse's catch.
        Document doc = xml == null ? null : parse(new InputSource(new StringReader(xml)));
        return doc == null ? null : doc.getDocumentElement();
    }

    /** The &lt;payload&gt; element of an xml message payload, or null. */
    public static Element elementFromMessagePayload(IRevivalMessage message) {
        Object payload = message.getPayload();
        // Only String payloads are parsed. Any other payload type, or a null payload, gives null.
        return payload instanceof String ? stringToElement((String) payload) : null;
    }

    /** As {@link #elementFromMessagePayload(IRevivalMessage)}; normalize joins adjacent text nodes. */
    public static Element elementFromMessagePayload(IRevivalMessage message, boolean normalize) {
        Element element = elementFromMessagePayload(message);
        if (element != null && normalize) {
            element.normalize();
        }
        return element;
    }

    /** The text of the first element named name (itself or a descendant) of an xml string, or null. */
    public static String getSimpleNodeValueFromXmlString(String name, String xml) {
        // Unparsable xml gives a null element, and findFirstElementByName returns null for that,
        // so the result is null, not an exception.
        Element element = findFirstElementByName(name, stringToElement(xml));
        return element == null ? null : getElementTextValue(element);
    }

    private static Document parse(InputSource source) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Any DOCTYPE now fails the parse, and the result is null. Feature names are
                // parser-specific, so a parser without this one still parses with only the entity
                // setting below.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Parser does not support the feature
            }
            // Entity references stay as reference nodes instead of being replaced by their text.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler drops warnings and recoverable errors. Fatal errors still throw and
            // end in the catch below.
            builder.setErrorHandler(new DefaultHandler()); // quiet: failures give null
            return builder.parse(source);
        } catch (Exception e) {
            // Every cause, including factory configuration errors, collapses into the same null.
            return null;
        }
    }

    // Searching

    /** The first element named name in document order: the element itself or a descendant. */
    public static Element findFirstElementByName(String name, Element element) {
        // The element itself is tested first, so a match at the root wins over any descendant. A
        // null element gives null. name must not be null.
        if (element == null || name.equals(element.getNodeName())) {
            return element;
        }
        return findFirstElementByName(name, element, true);
    }

    /** The first element named name below element: among its children only, or all descendants if recursive. */
    public static Element findFirstElementByName(String name, Element element, boolean recursive) {
        // element must not be null here, unlike in the two-argument overload.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // Recursion goes through the two-argument overload, which tests a child before its
                // subtree, so the search is depth-first in document order.
                Element found = recursive ? findFirstElementByName(name, (Element) n) : (name.equals(n.getNodeName()) ? (Element) n : null);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Follows "a/b/c" where a is element itself and each further segment a child. */
    public static Element findFirstElementByPath(String path, Element element) {
        // split drops trailing empty strings, so "a/b/" acts as "a/b". An empty path or a leading
        // slash puts "" first, which matches no element.
        String[] names = path.split("/");
        if (element == null || !names[0].equals(element.getNodeName())) {
            return null;
        }
        // Each segment looks only at direct children. A missing segment makes element null, which
        // ends the loop and the result.
        for (int i = 1; i < names.length && element != null; i++) {
            element = findFirstElementByName(names[i], element, false);
        }
        return element;
    }

    /** For each node of nodes named name, its child nodes. */
    public static List<NodeList> getRequiredElementList(NodeList nodes, String name) {
        List<NodeList> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (name.equals(nodes.item(i).getNodeName())) {
                // A matching node with no children still adds an empty NodeList.
                list.add(nodes.item(i).getChildNodes());
            }
        }
        return list;
    }

    // Values

    public static String getElementTextValue(Element element) {
        // Concatenates the text of all descendants, e.g. <a>x<b>y</b></a> gives "xy".
        return element.getTextContent();
    }

    /** The inner markup of an element with child elements, otherwise its text. */
    public static String getElementValue(Element element) {
        // The markup branch gives null if serialization fails.
        return hasChildElements(element) ? elementToString(element, false) : element.getTextContent();
    }

    /** The text of the first child element named name, or defaultValue if there is none. */
    public static String stringFromChildElement(String name, Element element, String defaultValue) {
        Element child = findFirstElementByName(name, element, false);
        // Only direct children are searched. An empty child gives "", not defaultValue.
        return child == null ? defaultValue : child.getTextContent();
    }

    public static String stringFromChildElement(String name, Element element) {
        return stringFromChildElement(name, element, null);
    }

    public static int intFromChildElement(String name, Element element, int defaultValue) {
        try {
            // A missing child gives null, so trim throws and the default is returned, just as for
            // a non-number. " 7 " gives 7, while "7.0" gives the default.
            return Integer.parseInt(stringFromChildElement(name, element).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean booleanFromChildElement(String name, Element element, boolean defaultValue) {
        return Util.booleanFromString(stringFromChildElement(name, element), defaultValue);
    }

    // Writing

    public static String elementToString(Element element) {
        return elementToString(element, true);
    }

    /** The markup of element, or of its children only if includeSelf is false. */
    public static String elementToString(Element element, boolean includeSelf) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without a declaration the result can be nested in other markup. With includeSelf
            // false, each child would otherwise get a declaration of its own.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            if (includeSelf) {
                transformer.transform(new DOMSource(element), new StreamResult(writer));
            } else {
                // Children are written one at a time into the same writer, in order, so the
                // element's own tag and attributes are left out.
                for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                    transformer.transform(new DOMSource(n), new StreamResult(writer));
                }
            }
            return writer.toString();
        } catch (Exception e) {
            // Null on any transformer failure.
            return null;
        }
    }

    public static InputStream inputStreamFromElement(Element element) throws UnsupportedEncodingException {
        // The bytes are UTF-8 and no declaration is written, which matches the XML default
        // encoding.
        return new ByteArrayInputStream(elementToString(element).getBytes("UTF-8"));
    }

    public static Element createElementAndTextNode(Document document, String name, String text) {
        Element element = document.createElement(name);
        // text is given as it is. The DOM serializer escapes it on output.
        element.appendChild(document.createTextNode(text));
        return element;
    }

    public static String convertXmlEntities(CharSequence text) {
        // The 16 spare chars leave room for a few entities before the builder grows. Each "&" adds
        // 4 chars.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Both quote kinds are escaped, so the result fits attribute values in either
                // quote style.
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** "&lt;name attributes&gt;", or "&lt;name attributes/&gt;" if close is set; attributes may be null. */
    public static String openXmlNode(String name, String attributes, boolean close) {
        // attributes goes in verbatim and must already be name="value" markup. Null or empty adds
        // no space.
        return "<" + name + (attributes == null || attributes.length() == 0 ? "" : " " + attributes) + (close ? "/>" : ">");
    }

    public static String closeXmlNode(String name) {
        return "</" + name + ">";
    }

    /** "&lt;name&gt;value&lt;/name&gt;"; value is markup (callers nest these), so it is not escaped. */
    public static String toXmlNode(String name, String value) {
        // A null value gives an empty element, "<a></a>".
        return openXmlNode(name, null, false) + (value == null ? "" : value) + closeXmlNode(name);
    }

    public static String toXmlNode(String name, boolean value) {
        return toXmlNode(name, String.valueOf(value));
    }

    public static String toXmlNode(String name, int value) {
        return toXmlNode(name, String.valueOf(value));
    }

    // Merging

    /**
     * Merges the children of source into destination. An element missing in destination is created, an existing
     * one is merged into unless the listener asks for a copy of the source element instead; a source element
     * without child elements gives its text to the destination element if the listener agrees.
     */
    public static void mergeXmlNodes(Node destination, Node source, OnXmlNodeMergeListener listener) {
        // destination may be the Document itself, whose getOwnerDocument is null.
        Document doc = destination.getNodeType() == Node.DOCUMENT_NODE ? (Document) destination : destination.getOwnerDocument();
        for (Node s = source.getFirstChild(); s != null; s = s.getNextSibling()) {
            if (s.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = s.getNodeName();
            Node d = null;
            // Only the first destination child with this name is a candidate. The lookup sees
            // elements appended earlier in this loop, so a second same-named source sibling meets
            // the first one's element.
            for (Node n = destination.getFirstChild(); n != null && d == null; n = n.getNextSibling()) {
                if (name.equals(n.getNodeName())) {
                    d = n;
                }
            }
            // The listener is asked only when a match exists. True appends a deep copy imported
            // into destination's document and skips attributes and text.
            if (d != null && listener.onDestinationNodeExists(d, name)) {
                destination.appendChild(doc.importNode(s, true));
                continue;
            }
            if (d == null) {
                // The new element starts empty. Attributes, and then text or children, come from s
                // below.
                d = destination.appendChild(doc.createElement(name));
            }
            // s is an element, so its attribute map is not null. Source values overwrite
            // same-named attributes on d, and the others on d stay.
            NamedNodeMap attributes = s.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                ((Element) d).setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            // A leaf's text replaces all of d's content, including any child elements d had, if
            // the listener agrees.
            if (!hasChildElements(s)) {
                String text = s.getTextContent();
                if (listener.onTextNodeCreate(d, text)) {
                    d.setTextContent(text);
                }
            } else {
                mergeXmlNodes(d, s, listener);
            }
        }
    }

    private static boolean hasChildElements(Node node) {
        // Text, comments and other non-element children do not count.
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }
}
