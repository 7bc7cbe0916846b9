/*
 * Fetches a module's licence text from a remote licence server. It gathers the installation id,
 * the managed virtual hosts and the module's server-verifiable metrics, and builds an XML request
 * body from them. It posts that body through DataLoader and joins the value fields of the reply
 * into the licence text. A missing installation id, an empty reply or any exception yields null
 * instead of an error.
 */
package telnolor.licence;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.http.HTTPException;

import telnolor.licence.utils.DataLoader;
import telnolor.licence.utils.VHostsRetriever;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class LicenceRetriever {

	private static final Logger log = Logger.getLogger("telnolor.licence");

	private DataLoader dataLoader = new DataLoader();

	/**
	 * Concatenates the CData of every command/fields/item/value child, each followed by a newline.
	 * Text containing "signature=" is returned as is; anything else, including the empty string
	 * when no value elements exist, goes through LicenceLoader.decode.
	 */
	protected String extractLicenceText(Element e) {
		List<Element> licenceElements = e.getChildrenStaticStr(new String[]{"command", "fields", "item", "value"});
		String encodedLicenceText = "";
		for (Element licenceElement : licenceElements) {
			encodedLicenceText += licenceElement.getCData() + "\n";
		}
		if (encodedLicenceText.contains("signature=")) {
			// probably unencoded
			return encodedLicenceText;
		} else {
			// probably encoded licence
			return new String(LicenceLoader.decode(encodedLicenceText));
		}
	}

	/**
	 * A null installationId or module leaves that item out, but the vhosts item is always written,
	 * empty when there are no hosts. Example: module "m" with no hosts or metrics gives
	 * <data><fields><item><var>module</var><value>m</value></item><item><var>vhosts</var><value></value></item></fields></data>.
	 */
	static String buildRequestData(String installationId, String module, List<JID> vhosts, Map<String, String> metrics) {
		StringBuffer sb = new StringBuffer();

		sb.append("<data><fields>");
		if (installationId != null) {
			sb.append("<item><var>installation-id</var><value>").append(installationId).append("</value></item>");
		}
		if (module != null) {
			sb.append("<item><var>module</var><value>").append(module).append("</value></item>");
		}
		DataLoader.addRequestItems(sb, "vhosts", vhosts);
		// Each metric becomes its own item, with the key as var.
		DataLoader.addRequestItems(sb, metrics);

		sb.append("</fields></data>");

		return sb.toString();
	}

	final String retrieveLicence(final String module) {
		try {
			String installationId = InstallationIdRetriever.getInstance().getInstallationId();
			// Without an installation id no request is sent at all.
			if (installationId == null) {
				return null;
			}
			List<JID> managedVHosts = VHostsRetriever.getManagedVHosts();
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "Loading data, installationId: {0}, managedVHosts: {1}",
						new Object[]{installationId, managedVHosts});
			}
			Optional<Map<String, String>> optionalMetrics = LicenceChecker.getLicenceChecker(module).metricsProvider.getServerVerifiableMetrics();
			// A module with no metrics simply adds no metric items to the request.
			Map<String, String> serverVerifiableMetrics = optionalMetrics.orElse(Collections.emptyMap());
			String encodedData = buildRequestData(installationId, module, managedVHosts, serverVerifiableMetrics);
			// The system property licence-server-url overrides the base address, and "/retrieve"
			// is always appended.
			String url = System.getProperty("licence-server-url", "https://licence-server.example") + "/retrieve";
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "Loading data, encodedData: {0}, url: {1}", new Object[]{encodedData, url});
			}
			Element e = dataLoader.loadData(url, encodedData);
			if (e == null) {
				return null;
			}
			return extractLicenceText(e);

		} catch (Exception ex) {
			log.log(Level.WARNING, "Cannot retrieve licence: " + ex.getMessage());
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "Cannot retrieve licence: " + ex.getMessage() +
						((ex instanceof HTTPException) ? (", code: " + ((HTTPException) ex).getStatusCode()) : ""), ex);
			}
			return null;
		}
	}
}
