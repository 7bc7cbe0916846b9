package telnolor.licence;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import telnolor.server.XMPPServer;

public class LicenceCheckDailyTaskTest {

	private static final Logger LOGGER = Logger.getLogger("telnolor.licence");

	@Test
	public void invalidLicenceSchedulesNextRunWithLongerDelay() throws Exception {
		List<Object> scheduledRuns = new CopyOnWriteArrayList<>();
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
		System.setProperty("installation-id", "ID-6");
		try (TestServer server = new TestServer()) {
			XMPPServer.main(new String[]{"mod6", "a.example"});
			for (int i = 0; i < 100 && scheduledRuns.size() < 2; i++) {
				Thread.sleep(100);
			}
			assertTrue(scheduledRuns.toString(), scheduledRuns.contains(List.of(1, 10, true, 60L)));
		}
	}
}
