package telnolor.licence;

import telnolor.stats.collector.StatisticsData;

class LicenceCheckerUpdater {

	/**
	 * The additional data is the XML of each registered component's additional data.
	 */
	static StatisticsData updateData() {
		StringBuilder additionalData = new StringBuilder();
		for (LicenceChecker checker : LicenceChecker.checkers.values()) {
			// Joined with no separator, in the map's unordered iteration. A null element appends
			// "null".
			additionalData.append(checker.updateCallback.getComponentAdditionalData());
		}
		StatisticsData data = new StatisticsData();
		data.setAdditionalData(additionalData.toString());
		return data;
	}
}
