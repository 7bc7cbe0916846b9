// Stand-in for the host XMPP server: only the part that loads this library. Its first argument
// names the licensed components (comma-separated), the others are the vhosts it serves.
package telnolor.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telnolor.conf.ConfiguratorAbstract;
import telnolor.licence.Licence;
import telnolor.licence.LicenceChecker;
import telnolor.licence.LicenceCheckerUpdateCallback;
import telnolor.vhosts.VHostManager;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class XMPPServer {

	private static ConfiguratorAbstract configurator = null;

	public static ConfiguratorAbstract getConfigurator() {
		return configurator;
	}

	/**
	 * The licence check's timer keeps the process up after main returns.
	 */
	public static void main(String[] args) {
		List<JID> vhosts = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			vhosts.add(JID.jidInstanceNS(args[i]));
		}
		configurator = new ConfiguratorAbstract(Map.of("vhost-man", new VHostManager(vhosts))) {};
		for (String component : args[0].split(",")) {
			LicenceChecker.getLicenceChecker(component, new LicenceCheckerUpdateCallback() {
				@Override
				public boolean additionalValidation(Licence licence) {
					return true;
				}

				@Override
				public String getMissingLicenseWarning() {
					return "No valid licence for component: " + component;
				}

				@Override
				public Element getComponentAdditionalData() {
					return new Element("component", component);
				}
			}, () -> Optional.of(Map.of("vhost-count", String.valueOf(vhosts.size()))));
		}
	}
}
