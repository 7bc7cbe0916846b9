/*
 * Obtains an installation ID by trying sources in turn: the user repository (under a library
 * account), a local file, a system property, a registration request to a licence server, and
 * finally the installation-id shared by existing licence files. The server request carries the
 * managed vhosts, digests of legacy licences and a TOTP code. Any ID found outside the repository
 * is written back to both the repository and the file. One lazily created instance is used: its
 * constructor makes sure the library account exists, and getInstallationId caches the result in
 * static fields, looking it up again at most every ten minutes and retrying when the server
 * throttles.
 */
package telnolor.licence;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.http.HTTPException;

import telnolor.db.RepositoryFactory;
import telnolor.db.UserRepository;
import telnolor.licence.utils.DataLoader;
import telnolor.licence.utils.TooManyRequestsHTTPException;
import telnolor.licence.utils.VHostsRetriever;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * Class responsible for obtaining installationID, it registers it automatically and stores it in local file.
 */
public class InstallationIdRetriever {

	private final static Logger LOGGER = Logger.getLogger(InstallationIdRetriever.class.getCanonicalName());

	/**
	 * Cached ID shared by all callers; it stays null until a lookup succeeds, so a call made after
	 * the ten-minute window tries again.
	 */
	private static String installationId = null;

	private static InstallationIdRetriever instance = null;

	/**
	 * Epoch milliseconds of the last lookup attempt; starting at 0 makes the first call always
	 * pass the ten-minute check.
	 */
	private static long lastCheckTime = 0;

	private DataLoader dataLoader = new DataLoader();
	private final BareJID libraryJid = BareJID.bareJIDInstanceNS("licence-library");
	private final Path installationIdPath = Paths.get("etc/installation-id");

	/**
	 * Lazy creation without synchronization; constructing the instance touches the user
	 * repository.
	 */
	static InstallationIdRetriever getInstance() {
		if (instance == null) {
			instance = new InstallationIdRetriever();
		}
		return instance;
	}

	/**
	 * Manual entry point: sends one registration request with sample vhosts and hashes to the
	 * default server URL and prints the returned element and the value found at
	 * command/fields/item/value.
	 */
	public static void main(String[] args) {
		List<JID> domains = new ArrayList<>();
		domains.add(JID.jidInstanceNS("vhost1"));
		domains.add(JID.jidInstanceNS("vhost2"));
		domains.add(JID.jidInstanceNS("vhost3"));

		List<String> oldLicencesHashes = new ArrayList<>();
		oldLicencesHashes.add("hash1");
		oldLicencesHashes.add("hash2");
		oldLicencesHashes.add("hash3");

		InstallationIdRetriever instance = InstallationIdRetriever.getInstance();

		try {
			Element loaded = null;
			try {
				loaded = instance.loadData(null, domains, oldLicencesHashes);
			} catch (TooManyRequestsHTTPException e) {
				LOGGER.log(Level.WARNING, "Server returned error {0}: {1}; next retry in {2}s)", new Object[]{e.getStatusCode(), e.getMessage(), e.getRetryAfter()});
			} catch (IOException | HTTPException e) {
				LOGGER.log(Level.WARNING, "Server returned error: {0}{1}", new Object[]{e.getMessage(), e instanceof HTTPException ? ", code: " + ((HTTPException) e).getStatusCode() : ""});
			}

			System.out.println("element: " + loaded);
			if (loaded != null) {
				String installationID = loaded.getCDataStaticStr(new String[]{"command", "fields", "item", "value"});
				System.out.println("installationID: " + installationID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes sure the library account exists in the repository named by the user-db-uri property,
	 * so later getData/setData calls on that JID have a user to attach to; any failure is only
	 * logged and the instance is still created.
	 */
	private InstallationIdRetriever() {
		// add library user jid to the repository
		try {

			UserRepository repository = RepositoryFactory.getUserRepository(null, System.getProperty("user-db-uri"), null);
			if (!repository.userExists(libraryJid)) {
				repository.addUser(libraryJid);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "There was a problem adding user {0} to the repository! Please make sure your database is configured correctly", new Object[]{libraryJid});
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(Level.FINEST, "There was a problem adding user " + libraryJid + " to the repository! Please make sure your database is configured correctly", ex);
			}
		}
	}

	/**
	 * Within ten minutes of the previous attempt the cached value is returned, even when it is
	 * null. Example: an attempt at minute 0 fails, a call at minute 9 returns null without a
	 * lookup, and a call at minute 10 looks up again. Being synchronized, other callers wait while
	 * retries sleep.
	 */
	final synchronized String getInstallationId() {
		// Integer division truncates the elapsed time, e.g. 599999 ms gives 9 minutes and still
		// returns the cache.
		if ((System.currentTimeMillis() - lastCheckTime) / 1000 / 60 < 10) {
			return installationId;
		}

		// The timestamp is set before the lookup, so the window counts from the start of this
		// attempt, whether or not it succeeds.
		lastCheckTime = System.currentTimeMillis();

		if (installationId == null) {
			// retry retrieval; throttling by the server extends the number of attempts
			int retry = 1;
			// retry starts at 1, so a plain IOException or HTTPException ends the loop after a
			// single attempt; a throttling response raises the limit to 10 attempts in total.
			int count = 0;
			long retryAfter = 2L;
			do {
				try {
					installationId = retrieveInstallationId();
				} catch (TooManyRequestsHTTPException e) {
					retry = 10;
					// Waits the server's Retry-After plus 5 seconds, e.g. Retry-After 30 gives a
					// 35 s sleep before the next attempt.
					retryAfter = e.getRetryAfter() + 5;
					LOGGER.log(Level.WARNING, "Server returned error {0}: {1}; next retry in {2}s (retries left: {3})", new Object[]{e.getStatusCode(), e.getMessage(), retryAfter, retry - count});
					try {
						Thread.sleep(retryAfter * 1000);
					} catch (InterruptedException ex) {
						LOGGER.log(Level.FINE, "There was a problem delaying the subsequent request");
					}
				} catch (IOException | HTTPException e) {
					LOGGER.log(Level.WARNING, "Server returned error: {0}{1}; next retry in {2}s (retries left: {3})", new Object[]{e.getMessage(), e instanceof HTTPException ? ", code: " + ((HTTPException) e).getStatusCode() : "", retryAfter, retry - count});
				}
				count += 1;
			} while (installationId == null && count < retry);
		}

		return installationId;
	}

	/**
	 * Reads every *.licence file in ./etc and filters on the given property. With isNull
	 * true it keeps licences that have the property, and with false it keeps those that lack it.
	 * Returns null when ./etc does not exist. On an IOException it returns the licences gathered
	 * so far.
	 */
	private static List<Licence> loadLicences(String property, boolean isNull) throws NoSuchAlgorithmException, InvalidKeySpecException {
		List<Licence> licences = new ArrayList<>();
		Path path = Paths.get("./etc/");
		if (!path.toFile().exists())
			return null;

		try (DirectoryStream<Path> files = Files.newDirectoryStream(path, "*.licence")) {
			LicenceLoader licenceLoader = new LicenceLoaderImpl();
			for (Path file : files) {
				// A NoSuchAlgorithmException or InvalidKeySpecException from any one file aborts
				// the whole scan and propagates to the caller.
				Licence licence = licenceLoader.loadLicence(file.toFile());
				String value = licence.getPropertyAsString(property);
				if (isNull) {
					if (value != null)
						licences.add(licence);
				} else if (value == null) {
					licences.add(licence);
				}
			}
		} catch (IOException ex) {
			LOGGER.log(Level.WARNING, "There was a problem reading current licence files", ex);
		}

		return licences;
	}

	/**
	 * Builds a <data><fields>…</fields></data> body with vhosts, legacy-hash and totp items. A
	 * null url means the licence-server-url property, or its default, with /register appended.
	 */
	protected Element loadData(String url, List<JID> managedVHosts, List<String> oldLicencesHashes) throws TooManyRequestsHTTPException, GeneralSecurityException, IOException {
		StringBuffer data = new StringBuffer();

		data.append("<data><fields>");
		DataLoader.addRequestItems(data, "vhosts", managedVHosts);
		DataLoader.addRequestItems(data, "legacy-hash", oldLicencesHashes);

		// A fresh TOTP is generated per request, so each retry sends a current code.
		data.append("<item><var>totp</var><value>").append(new TOTP().generateTOTP()).append("</value></item>");

		data.append("</fields></data>");

		String theurl = url != null ? url : System.getProperty("licence-server-url", "https://licence-server.example") + "/register";

		return dataLoader.loadData(theurl, data.toString());
	}

	/**
	 * Sources are tried in a fixed order. A repository hit returns at once and skips the
	 * write-back; a value from any later source is stored in both the repository and the file.
	 * Server IOException and HTTPException propagate to the retry loop in getInstallationId.
	 */
	private String retrieveInstallationId() throws TooManyRequestsHTTPException, IOException {
		// try to find installationID in the controlled user accounts repository
		String installationID = null;
		try {

			UserRepository repository = RepositoryFactory.getUserRepository(null, System.getProperty("user-db-uri"), null);
			// Repository errors are caught and logged so that the remaining sources are still
			// tried.
			installationID = repository.getData(libraryJid, "installation-id");
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(Level.FINEST, "Retrieved installationID from database: {0}", new Object[]{installationID});
			}
			if (installationID != null) {
				if (LOGGER.isLoggable(Level.WARNING)) {
					LOGGER.log(Level.WARNING, "Retrieved installationID from database: {0}", new Object[]{installationID});
				}
				return installationID;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "There was a problem accessing repository to retrieve ID", ex.getMessage());
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(Level.FINEST, "There was a problem accessing repository to retrieve ID", ex);
			}
		}

		// Read only when the file is non-empty; lines are joined without separators, so a trailing
		// newline is dropped. A value from the file takes precedence over the system property.
		if (installationIdPath.toFile().exists() && installationIdPath.toFile().length() != 0) {
			Scanner scanner = new Scanner(installationIdPath);
			StringBuilder sb = new StringBuilder();
			while (scanner.hasNextLine()) {
				sb.append(scanner.nextLine());
			}
			LOGGER.log(Level.WARNING, "\n\n\n" +
					"  =====================================\n" +
					"  You already obtained installation-id: " + sb.toString() + "\n" +
					"  However it's not stored in the database which may result in cluster\n" +
					"  not obtaining correct licences!\n  \n" +
					"  Please make sure that database and cluster is working correctly!\n  " +
					"=====================================\n\n");
			installationID = sb.toString();
		}

		// fall back to the installation-id system property
		String installationIDProperty = System.getProperty("installation-id");
		if (installationID == null && installationIDProperty != null) {
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(Level.FINEST, "Retrieved installationID from file: {0}", new Object[]{installationIDProperty});
			}
			installationID = installationIDProperty;
		}

		if (installationID == null) {
			try {
				String value = null;
				List<String> oldLicences = new ArrayList<>();
				// Licences lacking licence-nr count as legacy; their digests go to the server as
				// legacy-hash items. Only GeneralSecurityException is caught here, which also
				// covers the key and algorithm errors from loadLicences.
				List<Licence> list = loadLicences("licence-nr", false);
				if (null != list && !list.isEmpty()) {
					list.forEach(licence -> {
						oldLicences.add(licence.getLicenceDigest());
					});
				}
				if (!oldLicences.isEmpty()) {
					LOGGER.log(Level.WARNING,
							"Legacy licences present, if you want to obtain installation-id manually please include following digest codes in the form: {0})",
							oldLicences);
				}

				Element loadedData = loadData(null, VHostsRetriever.getManagedVHosts(), oldLicences);
				if (loadedData != null) {
					value = loadedData.getCDataStaticStr(new String[]{"command", "fields", "item", "value"});
					LOGGER.log(Level.FINE, "Retrieved installationId: {0} from request: {1}", new Object[]{value, loadedData});
				}
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(Level.FINEST, "Retrieved installationID from server: {0}", new Object[]{value});
				}
				// An empty server value is treated as no result, so the licence-file fallback
				// below still runs.
				if (value != null && !value.isEmpty()) {
					installationID = value;
				}
			} catch (GeneralSecurityException ex) {
				LOGGER.log(Level.WARNING, "There was a problem retrieving installation-id from the server", ex);
			}
		}

		// Takes the installation-id property of each licence that has one. The flag follows the
		// order in which files are read: IDs A, B give no result, while A, B, A give A, because a
		// later match sets the flag back to true.
		if (installationID == null) {
			Boolean hasAllLic = true;
			String value = null;
			try {
				List<Licence> list = loadLicences("installation-id", true);
				if (null != list && !list.isEmpty()) {
					for (Licence licence : list) {
						if (null != licence) {
							String installId = licence.getPropertyAsString("installation-id");
							if (null != installId) {
								// a licence with a different installation-id invalidates the result
								if (null != value && !value.equals(installId)) {
									if (hasAllLic) {
										if (!value.equals(installId)) {
											hasAllLic = false;
										}
										continue;
									}
								} else {
									hasAllLic = true;
									value = installId;
								}
							}
						}
					}
					if (hasAllLic && null != value) {
						installationID = value;
					}
				}
			} catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
				LOGGER.log(Level.WARNING, "There was a problem retrieving installation-id from existing files", ex);
			}
		}

		// if we have installationID store it in the controlled user accounts repository and installationID file
		if (installationID != null) {
			try {
				String userDB = System.getProperty("user-db-uri");
				UserRepository repository = RepositoryFactory.getUserRepository(null, userDB, null);
				// A repository failure is only logged; the file write is still attempted.
				repository.setData(libraryJid, "installation-id", installationID);
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(Level.FINEST, "Stored installationID in database: {0}", new Object[]{userDB});
				}
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "There was a problem accessing repository to store ID", ex.getMessage());
			}

			try {
				// Creates the etc directory if needed. Files.write then truncates any existing
				// file and writes the ID in the platform default charset.
				if (!installationIdPath.getParent().toFile().exists())
					installationIdPath.getParent().toFile().mkdirs();

				Files.write(installationIdPath, installationID.getBytes());
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(Level.FINEST, "Stored installationID in file: {0}", new Object[]{installationIdPath.toAbsolutePath()});
				}
			} catch (IOException ex) {
				LOGGER.log(Level.WARNING, "There was a problem writing ID to a file", ex);
			}

			LOGGER.log(Level.WARNING, "Your installation-id is: {0} and it has been written to database and to the file: {1}", new Object[]{installationID, installationIdPath.toAbsolutePath()});
		} else {
			LOGGER.log(Level.WARNING, "There was a problem obtaining installation-id! Please read 'Licensing' chapter from Acme Operations Manual for more information how to obtain installation-id");
		}
		return installationID;
	}

}
