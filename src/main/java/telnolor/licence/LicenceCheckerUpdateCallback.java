package telnolor.licence;

import telnolor.xml.Element;

/**
 * Handed in by each licensed component when it registers its LicenceChecker.
 */
public interface LicenceCheckerUpdateCallback {

	boolean additionalValidation(Licence licence);

	String getMissingLicenseWarning();

	/**
	 * Its XML is appended to the statistics additional data.
	 */
	Element getComponentAdditionalData();
}
