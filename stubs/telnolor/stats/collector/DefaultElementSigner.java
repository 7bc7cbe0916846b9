// Stand-in for the host's statistics signer: a Base64 HMAC of the element's XML.
package telnolor.stats.collector;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import telnolor.xml.Element;

public class DefaultElementSigner
		implements ElementSigner {

	private final SecretKeySpec key;

	public DefaultElementSigner(SecretKeySpec key) {
		this.key = key;
	}

	@Override
	public String sign(Element element) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(key.getAlgorithm());
		mac.init(key);
		return Base64.getEncoder().encodeToString(mac.doFinal(element.toString().getBytes(StandardCharsets.UTF_8)));
	}
}
