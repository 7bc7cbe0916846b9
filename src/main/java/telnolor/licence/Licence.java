package telnolor.licence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

/**
 * A parsed licence file: lines name=value, one of them signature=&lt;Base64&gt;.
 */
public class Licence {

	private final Map<String, String> properties;
	private final String signedText;
	/**
	 * Set by the loader. A licence that fails verification is still built, and its properties stay
	 * readable.
	 */
	final boolean signatureValid;

	Licence(Map<String, String> properties, String signedText, boolean signatureValid) {
		this.properties = properties;
		this.signedText = signedText;
		this.signatureValid = signatureValid;
	}

	public String getPropertyAsString(String name) {
		return properties.get(name);
	}

	/**
	 * Returns null when the property is absent.
	 */
	public Boolean getPropertyAsBoolean(String name) {
		String value = properties.get(name);
		// Any value other than "true" (in any case) gives FALSE.
		return value == null ? null : Boolean.valueOf(value);
	}

	/**
	 * Hex SHA-256 digest of the signed text.
	 */
	public String getLicenceDigest() {
		try {
			// The signature line is not in signedText, so the digest doesn't depend on the
			// signature.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedText.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest);
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
