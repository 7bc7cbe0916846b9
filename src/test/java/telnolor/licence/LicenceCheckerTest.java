package telnolor.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import telnolor.server.XMPPServer;

public class LicenceCheckerTest {

	@Test(timeout = 10000)
	public void unverifiedLicenceIsLoadedAndRefusedAndRefusedRequestLeavesNone() throws Exception {
		Files.deleteIfExists(Paths.get("etc/installation-id"));
		Files.deleteIfExists(Paths.get("etc/mod4.licence"));
		System.setProperty("installation-id", "ID-4");
		try (TestServer server = new TestServer()) {
			XMPPServer.main(new String[]{"mod4", "a.example"});
			// the daily task's first run fetches the id; the library calls in from that thread alone
			while (LicenceChecker.getInstallationId() == null) {
				Thread.sleep(10);
			}
			LicenceChecker checker = LicenceChecker.getLicenceChecker("mod4");
			assertFalse(checker.checkLicence(false));
			assertNull(checker.licence);
			assertTrue(server.requests.stream().anyMatch(request -> request.startsWith("/retrieve ")));

			Files.write(Paths.get("etc/mod4.licence"), "installation-id=ID-4\nvalid-until=2999-01-01\ndisplay-licence-notice=true\nsignature=AAAA\n".getBytes());
			assertFalse(checker.checkLicence(true));
			assertFalse(checker.licence.signatureValid);
			assertEquals(Boolean.TRUE, checker.licence.getPropertyAsBoolean("display-licence-notice"));
		}
	}
}
