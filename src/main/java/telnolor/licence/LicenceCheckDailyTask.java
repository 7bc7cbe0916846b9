/*
 * Runs the daily licence check as a TimerTask. Each run schedules a check on a shared
 * single-thread scheduler. The check first makes sure an installation ID is known, then validates
 * every registered LicenceChecker. It then either reschedules itself with a growing delay, shuts
 * the server down with code 402, or uploads statistics. Upload results come back through ResCall,
 * which updates a static failure counter and an instance flag read by later checks. A licence
 * flagged as banned also leads to a shutdown at the end of a check.
 */
package telnolor.licence;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import telnolor.stats.collector.DefaultElementSigner;
import telnolor.stats.collector.ElementSigner;
import telnolor.stats.collector.StatisticsData;
import telnolor.stats.collector.provider.StatisticsUploader;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;

final class LicenceCheckDailyTask
		extends TimerTask {

	/**
	 * A single thread shared by every instance, so scheduled checks and retries run one at a time.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private static final SecretKeySpec hmacKey = new SecretKeySpec("0000".getBytes(), "HmacSHA1");
	/**
	 * Signs uploaded statistics elements with HMAC-SHA1 under hmacKey.
	 */
	private static final ElementSigner elementSigner = new DefaultElementSigner(hmacKey);
	private static StatisticsUploader.ResultCallback uploadCallback;
	/**
	 * Upload failures since the last success. It is only incremented once
	 * uploadFailureShutdownEnabled is false, i.e. after a first successful upload. A value above
	 * 10 at the start of a check triggers shutdown.
	 */
	private static int statisticsUploadFailCount = 0;
	private static StatisticsUploader statisticsUploader = new StatisticsUploader(elementSigner);
	private static Logger LOGGER = Logger.getLogger("telnolor.licence");
	/**
	 * These limits are static, so fast-retry mode set by any constructed instance changes them for
	 * all instances.
	 */
	private static int maxCheckRetryCount = 10;
	private static double retryDelayFactor = 1.9;
	private Map<String, LicenceChecker> checkers = null;
	/**
	 * True until the first successful upload; while true, any upload failure exits the process at
	 * once.
	 */
	private boolean uploadFailureShutdownEnabled = true;
	/**
	 * Limits the missing-licence warning to one per task instance.
	 */
	private boolean licenceShown = false;

	LicenceCheckDailyTask(Map<String, LicenceChecker> checkers) {
		this.checkers = checkers;

		if (LicenceChecker.isFastRetryMode()) {
			retryDelayFactor = 1.3;
			maxCheckRetryCount = 3;
		}
	}

	/**
	 * count is the retry number, starting at 0, and delaySec is the wait before the check runs;
	 * retries call this method again with forceReload true.
	 */
	private void scheduleCheck(final boolean forceReload, final int count, final long delaySec) {
		LOGGER.log(Level.FINE, "==================================================================");
		LOGGER.log(Level.FINE, "Daily License verification runtime (run: {0} out of: {1}; force reloading: {2}, delay: {3}).", new Object[]{count, maxCheckRetryCount, forceReload, delaySec});

		scheduler.schedule(new TimerTask() {
			@Override
			public void run() {

				// The ID is requested only while unknown. The retriever may still return a cached
				// null during its ten-minute window.
				if (LicenceChecker.installationId == null) {
					InstallationIdRetriever retriever = InstallationIdRetriever.getInstance();
					LicenceChecker.installationId = retriever.getInstallationId();
				}

				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "statisticsUploadFailCount: {0}, STATISTICS_FAIL_COUNT_LIMIT: {1}", new Object[]{statisticsUploadFailCount, 10});
				}
				// Shutdown starts when the counter reaches 11, i.e. more than 10 failures since
				// the last success.
				if (statisticsUploadFailCount > 10) {
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, "Could not upload statistics within required period of time ({0})", new Object[]{10});
					}

					String[] lines = {"ERROR! Statistics upload failed!", "", "Could not upload statistics within required period of time" + 10 + ",",
									  "shutting down the system!", "", "Your installation-id is: " + LicenceChecker.installationId};

					TelnolorRuntime.getTelnolorRuntime().shutdownTelnolor(lines, 402);
				}

				Element unlicensedComponents = new Element("unlicensed-components");
				boolean invalidLicencePresent = false;
				boolean forceSendingStatistics = false;
				boolean bannedShutdown = false;
				boolean displayLicenceNotice = false;
				for (String name : checkers.keySet()) {
					LicenceChecker licChecker = checkers.get(name);
					LOGGER.log(Level.FINEST, "[1]Checking licence for component: {0}, licChecker: {1}, licence: {2}", new Object[]{name, licChecker, licChecker.licence});
					// A component counts as unlicensed if the check fails, no licence is loaded,
					// or the callback rejects it. The null test runs before additionalValidation.
					// Only valid licences can request statistics sending.
					if (!licChecker.checkLicence(forceReload) || licChecker.licence == null || !licChecker.updateCallback.additionalValidation(licChecker.licence)) {
						if (!licenceShown) {
							LOGGER.log(Level.WARNING, licChecker.updateCallback.getMissingLicenseWarning());
							licenceShown = true;
						}
						unlicensedComponents.addChild(licChecker.updateCallback.getComponentAdditionalData());
						invalidLicencePresent = true;
					} else {
						LOGGER.log(Level.INFO, "Licence valid until: {0}", licChecker.getValidUntil());
						Boolean sendingStatistics = licChecker.licence.getPropertyAsBoolean("sendingStatistics");
						forceSendingStatistics = forceSendingStatistics | (sendingStatistics != null && sendingStatistics);
						LOGGER.log(Level.INFO, "forceSendingStatistics: " + forceSendingStatistics);
					}
					// Banned and display-notice flags are read from any loaded licence, including
					// one that failed validation.
					if (licChecker != null && licChecker.licence != null) {
						Boolean banned = licChecker.licence.getPropertyAsBoolean("banned");
						bannedShutdown = bannedShutdown | (banned != null && banned);
						Boolean displayNotice = licChecker.licence.getPropertyAsBoolean("display-licence-notice");
						displayLicenceNotice = displayLicenceNotice | (displayNotice != null && displayNotice);
					}
					LOGGER.log(Level.FINEST, "[2]Checking licence for component: {0}, invalidLicencePresent: {1}, forceSendingStatistics: {2}, bannedShutdown: {3}, displayLicenceNotice: {4}, licenceShown: {5}", new Object[]{name, invalidLicencePresent, forceSendingStatistics, bannedShutdown, displayLicenceNotice, licenceShown});
					if (displayLicenceNotice && !licenceShown) {
						LOGGER.log(Level.WARNING, licChecker.updateCallback.getMissingLicenseWarning());
						licenceShown = true;
					}
				}
				LOGGER.log(Level.FINEST, "Checking result: invalidLicencePresent: {0}, LicenceChecker.installationId: {1}, count: {2}, maxCheckRetryCount: {3}, delay: {4}, bannedShutdown: {5}, forceSendingStatistics: {6}", new Object[]{invalidLicencePresent, LicenceChecker.installationId, count, maxCheckRetryCount, delaySec, bannedShutdown, forceSendingStatistics});
				// A missing installation ID is handled like an invalid licence and retried.
				if (invalidLicencePresent || LicenceChecker.installationId == null) {
					if (count >= maxCheckRetryCount) {
						String[] lines = {"ERROR! Licence file has been modified!", "", "Please obtain correct licence file for your installation.", "Your installation-id is: " + LicenceChecker.installationId};

						TelnolorRuntime.getTelnolorRuntime().shutdownTelnolor(lines, 402);
					} else {
						// The delay grows geometrically and is truncated to whole seconds: 60,
						// 114, 216… with factor 1.9, or 60, 78, 101… in fast mode. With
						// maxCheckRetryCount 10, the check scheduled with count 10 shuts down.
						long newDelaySec = (long) (delaySec == 0 ? 60 : delaySec * retryDelayFactor);
						LOGGER.log(Level.FINEST, "Invalid licence file detected! Remaining checks: {0} (next attempt in: {1}s)", new Object[]{(maxCheckRetryCount - count), newDelaySec});
						scheduleCheck(true, count + 1, newDelaySec);
					}
				} else if (forceSendingStatistics) {
					StatisticsData data = LicenceCheckerUpdater.updateData();
					// The installation-id element is prepended and the unlicensed-components
					// element appended to the existing additional data.
					data.setAdditionalData(new Element("installation-id", LicenceChecker.getInstallationId()).toString() + data.getAdditionalData());
					data.setAdditionalData(data.getAdditionalData() + unlicensedComponents.toString());

					LOGGER.log(Level.WARNING, "Uploading data (please see logs/statistics.log for more details)");
					LOGGER.log(Level.FINEST, "Uploading data: " + data.toElement(false));

					// Each upload gets a new callback bound to this task instance, so its results
					// update this task's shutdown flag.
					uploadCallback = new ResCall();
					statisticsUploader.upload(data, uploadCallback);
				}

				if (bannedShutdown) {
					String[] lines = {"ERROR! You are using licenced component and you are not respecting licencing conditions!", "", "Please contact us and provide your installation-id: " + LicenceChecker.installationId, "to resolve the issue"};

					TelnolorRuntime.getTelnolorRuntime().shutdownTelnolor(lines, 402);
				}
			}
		}, delaySec, TimeUnit.SECONDS);
	}

	@Override
	public void run() {
		scheduleCheck(false, 0, 0);
	}

	public class ResCall
			implements StatisticsUploader.ResultCallback {

		private LicenceCheckDailyTask task;

		public ResCall() {
			task = LicenceCheckDailyTask.this;
		}

		@Override
		public void onFailure(Exception ex) {
			if (task.uploadFailureShutdownEnabled) {
				LOGGER.log(Level.SEVERE, "Could not upload statistics within required period of time, shutting down the system");
				// Exits the JVM directly with status 402 instead of going through the runtime
				// shutdown used elsewhere.
				System.exit(402);
			} else {
				++statisticsUploadFailCount;
				LOGGER.log(Level.FINEST, "Could not upload statistics; " + (10 - statisticsUploadFailCount) + " attempts before system shutdown", ex);
			}

		}

		@Override
		public void onSuccess(Element result) {
			LOGGER.log(Level.FINE, "statistics uploaded = {0}; resetting number of attempts", new Object[]{result != null ? result.toString() : null});

			statisticsUploadFailCount = 0;
			// After the first success, later failures are counted toward the limit of 10 instead
			// of exiting at once.
			task.uploadFailureShutdownEnabled = false;
		}

	}

}
