// Stand-in for the host platform's XMLUtils: only what the plug-in calls.
package com.ixsadex.utils;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XPath lookups relative to a node, and element serialisation. A null node gives null.
 */
public final class XMLUtils {

  private XMLUtils() {
  }

  /** The first node the expression selects under the given node, or null. */
  public static Node getNode(String xpath, Node node) throws XPathExpressionException {
    if (node == null) {
      return null;
    }
    return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
  }

  /** The text of the first node the expression selects (e.g. "Name/text()"), or null if none. */
  public static String getTextNode(String xpath, Node node) throws XPathExpressionException {
    Node found = getNode(xpath, node);
    return found == null ? null : found.getTextContent();
  }

  /**
   * Serialises the element without an XML declaration; the map holds extra Transformer output
   * properties (javax.xml.transform.OutputKeys names), which win over that default.
   */
  public static String toString(Element element, Map<String, String> outputProperties) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    for (Map.Entry<String, String> e : outputProperties.entrySet()) {
      transformer.setOutputProperty(e.getKey(), e.getValue());
    }
    StringWriter out = new StringWriter();
    transformer.transform(new DOMSource(element), new StreamResult(out));
    return out.toString();
  }
}
