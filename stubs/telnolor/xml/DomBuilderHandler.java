// Stand-in for the host's DOM builder: gathers the characters handed to it and parses each whole
// top-level element with the JDK's XML parser.
package telnolor.xml;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class DomBuilderHandler {

	private final StringBuilder buffer = new StringBuilder();
	private final Queue<Element> parsedElements = new ArrayDeque<>();

	public Queue<Element> getParsedElements() {
		return parsedElements;
	}

	void characters(char[] data, int off, int len) {
		buffer.append(data, off, len);
		String text = buffer.toString().replaceFirst("^\\s*<\\?xml.*?\\?>", "");
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			NodeList nodes = builder.parse(new InputSource(new StringReader("<root>" + text + "</root>"))).getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					parsedElements.add(toElement(nodes.item(i)));
				}
			}
			buffer.setLength(0);
		} catch (Exception ex) {
			// not yet a whole element: wait for more characters
		}
	}

	private static Element toElement(Node node) {
		StringBuilder cdata = new StringBuilder();
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.TEXT_NODE || nodes.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
				cdata.append(nodes.item(i).getNodeValue());
			}
		}
		Element element = new Element(node.getNodeName(), cdata.length() == 0 ? null : cdata.toString());
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				element.addChild(toElement(nodes.item(i)));
			}
		}
		return element;
	}
}
