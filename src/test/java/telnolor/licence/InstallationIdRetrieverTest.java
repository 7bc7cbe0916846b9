/*
 * Writes etc/installation-id and points the user-db-uri property at a fresh H2 database. It then
 * expects the retriever to return the id from the file and to store it under the licence-library
 * bare JID, key installation-id.
 */
package telnolor.licence;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import telnolor.db.RepositoryFactory;
import telnolor.xmpp.BareJID;

public class InstallationIdRetrieverTest {

	@Test
	public void idFromFileIsReturnedAndStoredInDatabase() throws Exception {
		// H2 keeps jdbc:h2:./ids in ids.mv.db; deleting it makes sure the stored value comes from
		// this run.
		Files.deleteIfExists(Paths.get("ids.mv.db"));
		System.setProperty("user-db-uri", "jdbc:h2:./ids");
		Files.createDirectories(Paths.get("etc"));
		Files.write(Paths.get("etc/installation-id"), "ID-2".getBytes());

		assertEquals("ID-2", InstallationIdRetriever.getInstance().getInstallationId());
		assertEquals("ID-2", RepositoryFactory.getUserRepository(null, "jdbc:h2:./ids", null)
				.getData(BareJID.bareJIDInstanceNS("licence-library"), "installation-id"));
	}
}
