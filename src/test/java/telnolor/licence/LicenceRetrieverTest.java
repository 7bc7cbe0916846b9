/*
 * Checks that retrieveLicence posts the installation id, the module, the vhosts and the
 * vhost-count metric to /retrieve. It also checks two reply forms: Base64 split over two items,
 * and plain licence lines as items, and expects both to give the same licence text.
 */
package telnolor.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

public class LicenceRetrieverTest {

	@Test(timeout = 10000)
	public void requestCarriesInstallationAndReplyItemsAreJoinedAndDecoded() throws Exception {
		try (TestServer server = new TestServer()) {
			TestServer.startHost("mod3", "ID-3");
			String licence = "installation-id=ID-3\nsignature=AAAA\n";
			String encoded = Base64.getEncoder().encodeToString(licence.getBytes());
			server.status = 200;
			// The Base64 is cut after 10 characters, so decoding only works if the items are
			// joined back together first.
			server.reply = "<command><fields><item><value><item>" + encoded.substring(0, 10) + "</item><item>"
					+ encoded.substring(10) + "</item></value></item></fields></command>";

			assertEquals(licence, new LicenceRetriever().retrieveLicence("mod3"));
			assertTrue(server.requests.contains("/retrieve <data><fields><item><var>installation-id</var><value>ID-3</value></item>"
					+ "<item><var>module</var><value>mod3</value></item><item><var>vhosts</var><value><item>a.example</item></value></item>"
					+ "<item><var>vhost-count</var><value>1</value></item></fields></data>"));

			// Each item is one licence line, and the expected text ends in a newline, so every
			// item must come back newline-terminated.
			server.reply = "<command><fields><item><value><item>installation-id=ID-3</item><item>signature=AAAA</item></value></item></fields></command>";
			assertEquals(licence, new LicenceRetriever().retrieveLicence("mod3"));
		}
	}
}
