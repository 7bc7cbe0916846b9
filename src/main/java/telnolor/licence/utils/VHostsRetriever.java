/*
 * Supplies the virtual host JIDs that are reported to the licence server. When the server
 * configurator exists, the list comes from its "vhost-man" VHostManager component, and is empty if
 * that component is absent. Only when there is no configurator is a copy of the hosts registered
 * through addDefaultVHost returned.
 */
package telnolor.licence.utils;

import java.util.ArrayList;
import java.util.List;

import telnolor.conf.ConfiguratorAbstract;
import telnolor.server.XMPPServer;
import telnolor.vhosts.VHostManager;
import telnolor.xmpp.JID;

public class VHostsRetriever {

    /**
     * Static and shared by all callers; it is consulted only while XMPPServer has no configurator.
     */
    private static List<JID> defaultVHosts = new ArrayList<>();

    public static List<JID> getManagedVHosts() {
        List<JID> result = new ArrayList<>();
        ConfiguratorAbstract configurator = XMPPServer.getConfigurator();
        if (configurator != null) {
            VHostManager vHostManager = (VHostManager) configurator.getComponent("vhost-man");
            if (vHostManager != null) {
                result = vHostManager.getAllVHosts();
            }
        } else if (!defaultVHosts.isEmpty()) {
            result.addAll(defaultVHosts);
        }
        return result;
    }

    public static boolean addDefaultVHost(JID vhost) {
        // Duplicates are kept, since nothing checks whether the host is already in the list.
        return defaultVHosts.add(vhost);
    }
}
