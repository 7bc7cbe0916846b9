// Stand-in for the host's statistics data: the additional data as one element.
package telnolor.stats.collector;

import java.time.Instant;

import telnolor.xml.Element;

public class StatisticsData {

	private String additionalData = "";

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}

	public Element toElement(boolean withTimestamp) {
		Element element = new Element("statistics");
		if (withTimestamp) {
			element.addChild(new Element("timestamp", Instant.now().toString()));
		}
		element.addChild(new Element("additional-data", additionalData));
		return element;
	}
}
