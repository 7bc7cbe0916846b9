/*
 * Before the host starts, the managed vhosts are expected to be just the default that was added.
 * Once XMPPServer.main registers a configurator whose vhost-man holds a.example and b.example,
 * those vhosts replace the default.
 */
package telnolor.licence;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import telnolor.licence.utils.VHostsRetriever;
import telnolor.server.XMPPServer;
import telnolor.xmpp.JID;

public class VHostsRetrieverTest {

	@Test
	public void defaultVHostsWithoutConfiguratorThenVHostManagers() throws Exception {
		try (TestServer server = new TestServer()) {
			VHostsRetriever.addDefaultVHost(JID.jidInstanceNS("default.example"));
			assertEquals("[default.example]", VHostsRetriever.getManagedVHosts().toString());

			// This also registers a checker for mod5, which starts the daily timer if it is not
			// yet running.
			XMPPServer.main(new String[]{"mod5", "a.example", "b.example"});
			assertEquals("[a.example, b.example]", VHostsRetriever.getManagedVHosts().toString());
		}
	}
}
