// Stand-in for the host's statistics signer.
package telnolor.stats.collector;

import java.security.GeneralSecurityException;

import telnolor.xml.Element;

public interface ElementSigner {

	String sign(Element element) throws GeneralSecurityException;
}
