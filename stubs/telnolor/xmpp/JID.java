// Stand-in for the host's XMPP address: its text.
package telnolor.xmpp;

public class JID {

	private final String address;

	protected JID(String address) {
		this.address = address;
	}

	public static JID jidInstanceNS(String address) {
		return new JID(address);
	}

	@Override
	public String toString() {
		return address;
	}
}
