/*
 * Produces a 6-digit time-based code: an HMAC-SHA1, with the key fixed in this class, over the
 * count of 30-second steps since the epoch, reduced to 6 digits.
 */
package telnolor.licence;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time password (RFC 6238): HmacSHA1, 30 s steps, 6 digits.
 */
class TOTP {

	private static final SecretKeySpec secretKey = new SecretKeySpec("0000".getBytes(), "HmacSHA1");

	String generateTOTP() throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(secretKey);
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 / 30).array());
		// The low 4 bits of the last hash byte pick where to take 4 bytes; masking the sign bit
		// and taking the value mod 1,000,000 gives the code, padded with zeros.
		int offset = hash[hash.length - 1] & 0xf;
		int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
		return String.format("%06d", binary % 1000000);
	}
}
