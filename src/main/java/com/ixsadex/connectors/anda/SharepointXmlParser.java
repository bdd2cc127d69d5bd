/*
 * Turns the Atom XML of a Sharepoint user information list query into a User, filling id, name,
 * login name and ACL name from the first properties element found. It returns null when the XML
 * cannot be parsed or read, which lets the caller fall back to a user built from plain names.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.utils.XMLUtils;

import crawler.common.sharepoint.wrapper.User;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SharepointXmlParser {

  private static Logger LOG = LoggerFactory.getLogger(SharepointXmlParser.class);


  /**
   Parses the Atom response of the Sharepoint listdata.svc UserInformationList REST call, shaped like:

   <entry xml:base="https://sharepoint.example/site/_vti_bin/ListData.svc/" xmlns:d="http://schemas.microsoft.com/ado/2007/08/dataservices" xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata" xmlns="http://www.w3.org/2005/Atom">
   ...
   <content type="application/xml">
   <m:properties>
   <d:Id m:type="Edm.Int32">4</d:Id>
   <d:Account>exampledomain\jdoe</d:Account>
   <d:Name>John Doe</d:Name>
   <d:Email>jdoe@mail.example</d:Email>
   </m:properties>
   </content>
   </entry>

   */
  public static User getUserFromXml(InputStream in, String domain) {
    DocumentBuilderFactory factory = null;
    DocumentBuilder builder = null;
    try {
      factory = DocumentBuilderFactory.newInstance();
      // The response never needs a DOCTYPE; refusing it blocks external entity resolution
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    }

    try {
      // The XPath below is resolved from the document node, so the entry must sit under a feed
      // root element.
      Document d = builder.parse(new InputSource(in));
      try {
        // Doesn't matter the namespace: http://schemas.microsoft.com/ado/2007/08/dataservices/metadata
        Element userElement = (Element) XMLUtils.getNode("feed/entry/content/*[local-name()='properties']", d);

        User user = new User();

        user.id = XMLUtils.getTextNode("*[local-name()='Id']/text()", userElement);
        user.name = XMLUtils.getTextNode("*[local-name()='Name']/text()", userElement);
        // Names that neither start with the domain nor contain a backslash get the upper-cased
        // domain prefix, so "John Doe" with domain "corp" becomes "CORP\John Doe"; the startsWith
        // check is case-sensitive.
        if (!user.name.startsWith(domain) && !user.name.contains("\\")) {
          user.name = domain.toUpperCase() + "\\" + user.name;
        }
        user.loginName = XMLUtils.getTextNode("*[local-name()='Account']/text()", userElement);
        user.nameInAcl = "SP_ALLOW_USER_" + user.name;

        return user;
      } catch (XPathExpressionException e) {
        throw new RuntimeException("XPath exception while getting sharepoint user profile", e);
      }
    } catch (SAXException | IOException e) {
      LOG.error("Error when creating security filter", e);
      return null;
    }
  }
}
