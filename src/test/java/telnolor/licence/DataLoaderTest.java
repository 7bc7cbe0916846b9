/*
 * Runs DataLoader against a TestServer. A 200 reply is parsed into an Element, and the posted path
 * and body are recorded. A 429 surfaces as TooManyRequestsHTTPException, and a 500 as an
 * HTTPException carrying that status.
 */
package telnolor.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.xml.ws.http.HTTPException;

import org.junit.Test;

import telnolor.licence.utils.DataLoader;
import telnolor.licence.utils.TooManyRequestsHTTPException;
import telnolor.xml.Element;

public class DataLoaderTest {

	@Test
	public void postsDataAndParsesReplyOrThrowsOnErrorCodes() throws Exception {
		try (TestServer server = new TestServer()) {
			DataLoader loader = new DataLoader();
			server.status = 200;
			server.reply = "<command>\n<fields><item><value>ID-1</value>\n</item></fields>\n</command>";
			Element reply = loader.loadData(server.url + "/register", "<data/>");
			// TestServer records each request as its path, a space, then the body.
			assertEquals("/register <data/>", server.requests.get(0));
			assertEquals("ID-1", reply.getCDataStaticStr(new String[]{"command", "fields", "item", "value"}));

			server.status = 429;
			// The 30 is the Retry-After header that TestServer adds to every 429.
			assertEquals(30, assertThrows(TooManyRequestsHTTPException.class, () -> loader.loadData(server.url, "<data/>")).getRetryAfter());
			server.status = 500;
			assertEquals(500, assertThrows(HTTPException.class, () -> loader.loadData(server.url, "<data/>")).getStatusCode());
		}
	}
}
