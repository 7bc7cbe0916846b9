// Stand-in for the host's XML element (the host's XML library can't be had): a name, its text and its children.
package telnolor.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Element {

	private final String name;
	private final String cdata;
	private final List<Element> children = new ArrayList<>();

	public Element(String name) {
		this(name, null);
	}

	public Element(String name, String cdata) {
		this.name = name;
		this.cdata = cdata;
	}

	public void addChild(Element child) {
		children.add(child);
	}

	public String getCData() {
		return cdata;
	}

	/**
	 * path[0] is this element's own name; null when there is no element at path.
	 */
	public String getCDataStaticStr(String[] path) {
		Element element = findChild(path);
		return element == null ? null : element.cdata;
	}

	public List<Element> getChildrenStaticStr(String[] path) {
		Element element = findChild(path);
		return element == null ? Collections.emptyList() : element.children;
	}

	private Element findChild(String[] path) {
		Element element = name.equals(path[0]) ? this : null;
		for (int i = 1; i < path.length && element != null; i++) {
			String childName = path[i];
			element = element.children.stream().filter(child -> child.name.equals(childName)).findFirst().orElse(null);
		}
		return element;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name).append('>');
		if (cdata != null) {
			sb.append(cdata.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}
}
