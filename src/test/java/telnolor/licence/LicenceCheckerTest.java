/*
 * Against a TestServer that refuses with 403, and with no licence file, a check asks the server,
 * gets nothing and leaves no licence. A file with an unverifiable signature is then loaded on a
 * forced reload: it is refused, but it stays loaded and its properties can be read.
 */
package telnolor.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LicenceCheckerTest {

	@Test(timeout = 10000)
	public void unverifiedLicenceIsLoadedAndRefusedAndRefusedRequestLeavesNone() throws Exception {
		// Removing the file forces the first check to ask the server.
		Files.deleteIfExists(Paths.get("etc/mod4.licence"));
		try (TestServer server = new TestServer()) {
			TestServer.startHost("mod4", "ID-4");
			LicenceChecker checker = LicenceChecker.getLicenceChecker("mod4");
			assertFalse(checker.checkLicence(false));
			assertNull(checker.licence);
			assertTrue(server.requests.stream().anyMatch(request -> request.startsWith("/retrieve ")));

			Files.write(Paths.get("etc/mod4.licence"), "installation-id=ID-4\nvalid-until=2999-01-01\ndisplay-licence-notice=true\nsignature=AAAA\n".getBytes());
			// The forced reload asks the server again, but the refused reply is empty, so the file
			// written here is not overwritten.
			assertFalse(checker.checkLicence(true));
			assertFalse(checker.licence.signatureValid);
			assertEquals(Boolean.TRUE, checker.licence.getPropertyAsBoolean("display-licence-notice"));
		}
	}
}
