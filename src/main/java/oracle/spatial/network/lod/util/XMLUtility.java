package oracle.spatial.network.lod.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers for reading and writing DOM elements, parsing XML text into DOM trees, creating
 * objects from XML and validating against schemas. Most failures are logged and turned into a null
 * result rather than thrown.
 */
public class XMLUtility {

    private static final Logger logger = Logger.getLogger(XMLUtility.class
            .getName());

    /**
     * A namespace argument equal to this matches child elements in any namespace.
     */
    private static final String STR_STAR = "*";

    /**
     * Utility Class: all methods are static so no need to have an instance of
     * it
     * 
     */
    private XMLUtility() {
    }

    /*
     * Process XML Documents, Nodes, elements...
     */

    /**
     * Fast return of XML child elements
     * 
     * @param parentNode
     *            the parent's node
     * @param namespace
     *            the wanted elements namespace
     * @param elementName
     *            the element tag name searched for
     * @return the matching child elements if any, otherwise null
     */
    public static Element[] getChildElements(Element parentNode,
            String namespace, String elementName) {
        // Stays null when nothing matches, so callers get null rather than an empty array.
        Element[] elements = null;
        try {
            NodeList nodes = parentNode.getChildNodes();
            if (nodes != null) {
                ArrayList<Element> aElements = new ArrayList<Element>();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node instanceof Element) {
                        Element element = (Element) node;
                        // Compares the full tag name, which includes any prefix, so "a:b" does not
                        // match "b".
                        if (element.getTagName().equals(elementName)) {
                            // A null or "*" namespace accepts any namespace URI; otherwise the URI
                            // must be equal, so with a non-wildcard namespace, elements without a
                            // namespace never match.
                            if ((namespace == null)
                                    || (namespace.equals(STR_STAR))
                                    || (namespace.equals(element
                                            .getNamespaceURI()))) {
                                aElements.add(element);
                            }
                        }
                    }
                }
                if (aElements.size() > 0) {
                    elements = aElements.toArray(new Element[0]);
                }
            }
        } catch (Exception ex) {
            logger.warn(ex);
        }
        return elements;
    }

    /**
     * Fast return of an unique XML child element
     * 
     * @param parentNode
     *            the parent's node
     * @param namespace
     *            the wanted elements namespace
     * @param elementName
     *            the element tag name searched for
     * @return the first matching Element instance of element if any, otherwise
     *         null
     */
    public static Element getFirstChildElement(Element parentNode,
            String namespace, String elementName) {
        Element[] elements = getChildElements(parentNode, namespace,
                elementName);
        if ((elements == null) || (elements.length == 0)) {
            return null;
        }
        return elements[0];
    }

    public static String getFirstChildElementValue(Element parentNode,
            String namespace, String elementName) {
        Element node = getFirstChildElement(parentNode, namespace, elementName);
        String value = null;
        if (node != null) {
            try {
                // Only the first child node is read, so the result is null for an empty element,
                // and a value split across several text nodes is cut short.
                Node nodeText = node.getFirstChild();
                if (nodeText != null) {
                    value = nodeText.getNodeValue();
                }
            } catch (Exception ex) {
                logger.warn(ex);
            }
        }
        return value;
    }

    public static void setFirstChildElementValue(Element parentNode,
            String namespace, String elementName, String value) {
        Element node = getFirstChildElement(parentNode, namespace, elementName);
        if (node != null) {
            try {
                Node nodeText = node.getFirstChild();
                // An empty element gets a new text node; otherwise the existing first child is
                // overwritten in place.
                if (nodeText == null) {
                    nodeText = node.getOwnerDocument().createTextNode(value);
                    node.appendChild(nodeText);
                } else {
                    nodeText.setNodeValue(value);
                }
            } catch (Exception ex) {
                logger.warn(ex);
            }
        }
    }

    /**
     * Parses the first matching child element value as a whitespace separated
     * list of doubles
     * 
     * @param parentNode
     *            the parent's node
     * @param namespace
     *            the wanted elements namespace
     * @param elementName
     *            the element tag name searched for
     * @return the parsed values, or null if there is no such value
     */
    public static double[] getFirstChildElementValueDoubleList(
            Element parentNode, String namespace, String elementName) {
        String sValue = getFirstChildElementValue(parentNode, namespace,
                elementName);
        if (sValue == null) {
            return null;
        } else {
            StringTokenizer st = new StringTokenizer(sValue);
            // The array is sized from the token count, so a blank value yields an empty array, not
            // null. A token that is not a number throws NumberFormatException, which is not caught
            // here.
            double[] dValue = new double[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                dValue[i] = Double.parseDouble(st.nextToken());
                i++;
            }
            return dValue;
        }
    }

    public static int[] getFirstChildElementValueIntList(Element parentNode,
            String namespace, String elementName) {
        String sValue = getFirstChildElementValue(parentNode, namespace,
                elementName);
        if (sValue == null) {
            return null;
        } else {
            StringTokenizer st = new StringTokenizer(sValue);
            // Same rules as the double list: a blank value gives an empty array, and a bad token
            // or one outside int range throws.
            int[] dValue = new int[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                dValue[i] = Integer.parseInt(st.nextToken());
                i++;
            }
            return dValue;
        }
    }

    public static long[] getFirstChildElementValueLongList(Element parentNode,
            String namespace, String elementName) {
        String sValue = getFirstChildElementValue(parentNode, namespace,
                elementName);
        if (sValue == null) {
            return null;
        } else {
            StringTokenizer st = new StringTokenizer(sValue);
            // Same rules as the double list, with long range.
            long[] dValue = new long[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                dValue[i] = Long.parseLong(st.nextToken());
                i++;
            }
            return dValue;
        }
    }

    /*
     * string or InputStream to XML or Elements
     */

    // keep the parser from loading external entities and DTDs
    private static void disableExternalEntities(DocumentBuilderFactory df) {
        // If the factory rejects a feature, the warning is logged and parsing still goes on
        // without that setting.
        try {
            df.setFeature("http://xml.org/sax/features/external-general-entities", false);
            df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ex) {
            logger.warn(ex);
        }
    }

    // XML from input source, stream, or string
    public static Document inputSourceToDocument(InputSource is) {
        Document doc = null;
        DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
        df.setIgnoringElementContentWhitespace(true);
        // Namespace awareness is needed so that getNamespaceURI returns the URIs that
        // getChildElements compares.
        df.setNamespaceAware(true);
        disableExternalEntities(df);
        try {
            DocumentBuilder builder = df.newDocumentBuilder();
            // Any parse or I/O error is logged and null is returned.
            doc = builder.parse(is);

        } catch (Exception ex) {
            logger.warn(ex);
        }
        return doc;
    }

    public static Document streamToDocument(InputStream is) {
        return inputSourceToDocument(new InputSource(is));
    }

    public static Document stringToDocument(String xml) {
        // The whole string is read as a complete document, so it must have a single root element,
        // unlike stringToElements.
        return inputSourceToDocument(new InputSource(new StringReader(xml)));
    }

    // transform sub xml string to NodeList
    private static NodeList stringToNodeList(String xml) {
        NodeList elements = null;
        DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
        df.setIgnoringElementContentWhitespace(true);
        df.setNamespaceAware(true);
        disableExternalEntities(df);
        try {
            DocumentBuilder builder = df.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(
                    "<temporaryroot>" + xml + "</temporaryroot>")));
            elements = doc.getDocumentElement().getChildNodes();
        } catch (Exception ex) {
            logger.warn(ex);
        }
        return elements;
    }

    // transform sub xml string to element[]
    public static Element[] stringToElements(String xml) {
        return nodeListToElements(stringToNodeList(xml));
    }

    private static Element[] nodeListToElements(NodeList nodeList) {
        if (nodeList == null) {
            return null;
        } else {
            ArrayList<Element> elements = new ArrayList<Element>();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node instanceof Element) {
                    elements.add((Element) node);
                }
            }
            // Returns an empty array when the fragment has no elements, and null only when parsing
            // failed.
            return elements.toArray(new Element[0]);
        }
    }

    // transform sub xml string to unique element
    public static Element stringToElement(String xml) {
        Element e = null;
        NodeList l = stringToNodeList(xml);
        if (l != null) {
            for (int i = 0; i < l.getLength(); i++) {
                Node nd = l.item(i);
                if (nd instanceof Element) {
                    // Text and other non-element nodes before the first element are skipped; later
                    // elements are ignored.
                    e = (Element) nd;
                    break;
                }
            }
        }
        return e;
    }

    /*
     * Tools
     */

    /**
     * Parse XML Element representing a parametizable Java class and instanciate
     * it
     * 
     * @param element
     *            <JavaObject
     * @return the new instance of JavaObject element
     */
    public static Object parseJavaObject(Element element) {
        Object o = null;
        // A missing className element gives a null name, and the resulting exception is logged, so
        // null is returned.
        String className = getFirstChildElementValue(element, STR_STAR,
                "className");
        try {
            Class classe = Class.forName(className);
            // Requires a public no-argument constructor; any failure to load or create the class
            // yields null.
            o = classe.newInstance();
        } catch (Exception ex) {
            logger.warn(ex);
        }
        return o;
    }

    /**
     * Initialize any Java XML Configurable object
     * 
     * @param o
     *            instance Java Object
     * @param config
     *            XML configuration element
     */
    public static void initializeXMLConfigurable(Object o, Element config) {
        // Objects that do not implement XMLConfigurable are left untouched. The parameters element
        // may be absent, in which case init receives null.
        if (o instanceof XMLConfigurable) {
            ((XMLConfigurable) o).init(getFirstChildElement(config, STR_STAR,
                    "parameters"));
        }
    }

    /**
     * Validate XML using shemas
     */

    // Validate from String[] schema
    private static void validateXML(Element element, String[] schemas) {
        // Each string holds the schema text itself, not a path or URL.
        Source[] sources = new Source[schemas.length];
        for (int i = 0; i < schemas.length; i++) {
            sources[i] = new StreamSource(new StringReader(schemas[i]));
        }
        validateXML(element, sources);
    }

    // Validate from InputStream[] schema
    private static void validateXML(Element element, InputStream[] schemas) {
        Source[] sources = new Source[schemas.length];
        for (int i = 0; i < schemas.length; i++) {
            sources[i] = new StreamSource(schemas[i]);
        }
        validateXML(element, sources);
    }

    private static void validateXML(Element root, Source[] sources) {
        try {
            // Create Schema and factory
            SchemaFactory factory = SchemaFactory
                    .newInstance("http://www.w3.org/2001/XMLSchema");
            // All schema sources are combined into one schema. Validation errors are only logged,
            // so callers cannot tell whether the element was valid.
            factory.newSchema(sources).newValidator()
                    .validate(new DOMSource(root));
        } catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug(e);
        }
    }

    // Validate from the default schema : oracle.spatial.network/xml/*.xsd
    private static void validateXML(Element root) {
        // Default schema files
        InputStream[] istreams = new InputStream[] {
                ClassLoader
                        .getSystemResourceAsStream("oracle/spatial/network/xml/xlinks.xsd"),
                ClassLoader
                        .getSystemResourceAsStream("oracle/spatial/network/xml/geometry.xsd"),
                ClassLoader
                        .getSystemResourceAsStream("oracle/spatial/network/xml/network.xsd") };
        // getSystemResourceAsStream returns null for a resource it cannot find, and that null is
        // passed into the source array unchanged.
        validateXML(root, istreams);
    }

    /**
     * Serializes a node to an indented XML string
     * @param node
     * @return the XML text, or null on failure
     */
    public static String xml2String(Node node) {
        try {
            Transformer trans = TransformerFactory.newInstance()
                    .newTransformer();
            // Indentation adds whitespace, so the output text is not byte-identical to the input
            // tree.
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            Source source = new DOMSource(node);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Result result = new StreamResult(os);
            trans.transform(source, result);
            // Converts the bytes using UTF-8, the same encoding the transformer wrote.
            return os.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
