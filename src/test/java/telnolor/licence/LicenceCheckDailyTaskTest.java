/*
 * Collects the parameters of each "Daily License verification" record logged by the licence
 * logger. It then starts a host for mod6 against a TestServer, which answers 403 unless told
 * otherwise. The test passes once one captured run carries the parameters 1, 10, true, 60L.
 */
package telnolor.licence;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LicenceCheckDailyTaskTest {

	private static final Logger LOGGER = Logger.getLogger("telnolor.licence");

	@Test(timeout = 20000)
	public void invalidLicenceSchedulesNextRunWithLongerDelay() throws Exception {
		List<Object> scheduledRuns = new CopyOnWriteArrayList<>();
		// Lowering the level makes the logger pass records that the default level would drop to
		// the handler.
		LOGGER.setLevel(Level.ALL);
		LOGGER.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getMessage().startsWith("Daily License verification")) {
					scheduledRuns.add(List.of(record.getParameters()));
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		try (TestServer server = new TestServer()) {
			TestServer.startHost("mod6", "ID-6");
			// At most 100 waits of 100 ms, which is 10 s, well inside the 20 s timeout.
			for (int i = 0; i < 100 && scheduledRuns.size() < 2; i++) {
				Thread.sleep(100);
			}
			// Passing the captured list as the message shows what was actually logged if the test
			// fails.
			assertTrue(scheduledRuns.toString(), scheduledRuns.contains(List.of(1, 10, true, 60L)));
		}
	}
}
