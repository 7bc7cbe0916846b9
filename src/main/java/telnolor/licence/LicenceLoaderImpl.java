/*
 * Turns a licence file into a Licence: each line with '=' after its first character becomes a
 * trimmed property, and each line not starting with "signature=" is appended, newline-terminated,
 * to the signed text. verify checks that text against the Base64 signature property with
 * SHA256withRSA and the RSA key decoded from the X.509 string. A missing or malformed signature,
 * or one that fails to verify, gives a Licence with signatureValid false rather than an exception;
 * only reading the file can throw.
 */
package telnolor.licence;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads licence files and verifies their SHA256withRSA signature, made over every line but the
 * signature line. Only the public key is held here.
 */
public class LicenceLoaderImpl
		implements LicenceLoader {

	private static final Logger LOGGER = Logger.getLogger("telnolor.licence");
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxwdIYtErp2NmjKjjf3GMBzsOI70225u6aAVS0og6Lm68CURLZxAl1ZlDciR/tg0yFf+MnxS+HLkV5bWdNcJSW8trTL7lLaKCtaM0ghM7oN7H+ksq3RQWRloqF4VaBYRkaSFKVezd2xw4ko9Cqe3wPr0D46UjthLzSt2IPOVM0fJZNRoGZ/+cQTfTFJW+2DZzzgdgar8u1/4NOy0CYTdE7hqXzCgvQ/vRfECpVZDP8Y8HiigsoQXOlYKlgoCEf2On+ZvTLMgkeM5xnllBtGo7hJYgbS19VG2uHEyj/BK9sQTUNqvHNlUfNwdmfV4EvRRZegF+utdeZ4JPkQtCjqsvCwIDAQAB";

	private final PublicKey publicKey;

	public LicenceLoaderImpl() throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The key is decoded again for each instance, and LicenceChecker creates a new instance
		// for every load; a bad key spec makes the constructor throw.
		publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(LicenceLoader.decode(PUBLIC_KEY)));
	}

	@Override
	public Licence loadLicence(File file) throws IOException {
		Map<String, String> properties = new HashMap<>();
		StringBuilder signedText = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath())) {
			int idx = line.indexOf('=');
			// idx > 0 skips lines with no '=' and lines that start with '=', but those lines still
			// go into the signed text; for a repeated key, the last line wins.
			if (idx > 0) {
				properties.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
			}
			// The untrimmed line is signed, so the signature must cover exactly these bytes; for
			// example, "a=1" contributes "a=1\n".
			if (!line.startsWith("signature=")) {
				signedText.append(line).append('\n');
			}
		}
		return new Licence(properties, signedText.toString(), verify(signedText.toString(), properties.get("signature")));
	}

	private boolean verify(String text, String signature) {
		if (signature == null) {
			return false;
		}
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			verifier.update(text.getBytes(StandardCharsets.UTF_8));
			// The MIME decoder skips line breaks; input that is not Base64 throws
			// IllegalArgumentException, which the catch turns into false.
			return verifier.verify(LicenceLoader.decode(signature));
		} catch (GeneralSecurityException | IllegalArgumentException ex) {
			LOGGER.log(Level.FINE, "Licence signature could not be verified", ex);
			return false;
		}
	}
}
