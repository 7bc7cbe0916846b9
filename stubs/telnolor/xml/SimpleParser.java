// Stand-in for the host's XML parser: hands the characters to the handler, which parses them.
package telnolor.xml;

public class SimpleParser {

	public void parse(DomBuilderHandler handler, char[] data, int off, int len) {
		handler.characters(data, off, len);
	}
}
