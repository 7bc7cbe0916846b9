// Stand-in for the host's parser factory.
package telnolor.xml;

public class SingletonFactory {

	private static final SimpleParser parser = new SimpleParser();

	public static SimpleParser getParserInstance() {
		return parser;
	}
}
