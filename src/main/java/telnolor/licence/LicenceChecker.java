/*
 * Keeps one LicenceChecker per module in a static map shared by every instance. The first
 * registration through the public getLicenceChecker starts a single timer, which runs
 * LicenceCheckDailyTask over that same map at once and then once a day. checkLicence fetches
 * etc/<module>.licence from LicenceRetriever when the file is missing or a reload is forced, then
 * loads it through LicenceLoaderImpl. It accepts the licence only when the signature verified, the
 * installation-id property equals the static installationId and the valid-until day has not
 * passed. installationId starts null, so every check fails until code elsewhere in the package
 * sets it.
 */
package telnolor.licence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One checker per licensed component (module). The first registration starts the daily check.
 */
public class LicenceChecker {

	private static final Logger LOGGER = Logger.getLogger("telnolor.licence");
	/**
	 * The daily task is handed this map and runs on the timer thread, so its reads can overlap new
	 * registrations on other threads.
	 */
	static final Map<String, LicenceChecker> checkers = new ConcurrentHashMap<>();
	/**
	 * Only read and written inside the synchronized getLicenceChecker, which is what keeps it to a
	 * single timer.
	 */
	private static Timer timer = null;
	static String installationId = null;

	private final String module;
	final LicenceCheckerUpdateCallback updateCallback;
	final ServerVerifiableMetricsProvider metricsProvider;
	/**
	 * Null until the first checkLicence, and again after a load fails; the tests read this field
	 * directly.
	 */
	Licence licence = null;

	private LicenceChecker(String module, LicenceCheckerUpdateCallback updateCallback, ServerVerifiableMetricsProvider metricsProvider) {
		this.module = module;
		this.updateCallback = updateCallback;
		this.metricsProvider = metricsProvider;
	}

	public static String getInstallationId() {
		return installationId;
	}

	/**
	 * Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
	 * unset or any other value gives false.
	 */
	static boolean isFastRetryMode() {
		return Boolean.getBoolean("licence-fast-retry");
	}

	static LicenceChecker getLicenceChecker(String module) {
		return checkers.get(module);
	}

	public static synchronized LicenceChecker getLicenceChecker(String module, LicenceCheckerUpdateCallback updateCallback, ServerVerifiableMetricsProvider metricsProvider) {
		// A second registration for the same module returns the existing checker, and the
		// callbacks passed this time are dropped.
		LicenceChecker checker = checkers.computeIfAbsent(module, name -> new LicenceChecker(name, updateCallback, metricsProvider));
		if (timer == null) {
			timer = new Timer("licence-check");
			// Delay 0 makes the first run immediate, and the period is 86,400,000 ms; the timer's
			// thread is not a daemon, so it keeps the JVM alive.
			timer.schedule(new LicenceCheckDailyTask(checkers), 0, TimeUnit.DAYS.toMillis(1));
		}
		return checker;
	}

	/**
	 * The licence is etc/&lt;module&gt;.licence; it is asked of the licence server when the file is
	 * missing or on forceReload. A licence that fails the check stays loaded.
	 */
	boolean checkLicence(boolean forceReload) {
		File file = new File("etc/" + module + ".licence");
		// Both a null reply and an empty reply leave any existing file untouched, so a refused
		// forced reload still loads the old file below.
		if (!file.exists() || forceReload) {
			String licenceText = new LicenceRetriever().retrieveLicence(module);
			if (licenceText != null && !licenceText.isEmpty()) {
				try {
					file.getParentFile().mkdirs();
					// A failed write is only logged, and the method goes on with whatever file
					// already exists, or with none.
					Files.write(file.toPath(), licenceText.getBytes());
				} catch (IOException ex) {
					LOGGER.log(Level.WARNING, "There was a problem writing licence file: " + file, ex);
				}
			}
		}
		// Without forceReload the licence is loaded once, so later changes to the file on disk are
		// not seen.
		if (licence == null || forceReload) {
			try {
				// The loader's constructor can throw GeneralSecurityException, which the catch
				// below covers along with read errors.
				licence = file.exists() ? new LicenceLoaderImpl().loadLicence(file) : null;
			} catch (IOException | GeneralSecurityException ex) {
				LOGGER.log(Level.WARNING, "There was a problem loading licence file: " + file, ex);
				licence = null;
			}
		}
		// The null test comes first, so the signature and property reads that follow never run on
		// a missing licence.
		if (licence == null || !licence.signatureValid || installationId == null
				|| !installationId.equals(licence.getPropertyAsString("installation-id"))) {
			return false;
		}
		// For example, valid-until=2999-01-01 parses to local midnight starting that day, and the
		// check passes until midnight starting 2999-01-02.
		Date validUntil = getValidUntil();
		// the licence stays valid through its valid-until day
		return validUntil != null && new Date().getTime() < validUntil.getTime() + TimeUnit.DAYS.toMillis(1);
	}

	/**
	 * The licence's valid-until date, written yyyy-MM-dd; null when there is none.
	 */
	Date getValidUntil() {
		String validUntil = licence == null ? null : licence.getPropertyAsString("valid-until");
		try {
			// The SimpleDateFormat is lenient, so an out-of-range value such as month 13 rolls
			// over into the next year rather than failing.
			return validUntil == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(validUntil);
		} catch (ParseException ex) {
			LOGGER.log(Level.WARNING, "Invalid valid-until date: {0}", validUntil);
			return null;
		}
	}
}
