// Stand-in for the host's vhost manager: the vhosts given at start.
package telnolor.vhosts;

import java.util.ArrayList;
import java.util.List;

import telnolor.xmpp.JID;

public class VHostManager {

	private final List<JID> vhosts;

	public VHostManager(List<JID> vhosts) {
		this.vhosts = vhosts;
	}

	public List<JID> getAllVHosts() {
		return new ArrayList<>(vhosts);
	}
}
