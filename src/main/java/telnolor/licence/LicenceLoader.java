package telnolor.licence;

import java.io.File;
import java.io.IOException;
import java.util.Base64;

public interface LicenceLoader {

	/**
	 * Decodes Base64 that may hold line breaks, the form in which the server may send a licence.
	 */
	static byte[] decode(String data) {
		// Bad padding throws IllegalArgumentException. Characters outside the alphabet are
		// skipped.
		return Base64.getMimeDecoder().decode(data);
	}

	Licence loadLicence(File file) throws IOException;
}
