// Stand-in for the host's bare XMPP address: its text.
package telnolor.xmpp;

public class BareJID
		extends JID {

	private BareJID(String address) {
		super(address);
	}

	public static BareJID bareJIDInstanceNS(String address) {
		return new BareJID(address);
	}
}
