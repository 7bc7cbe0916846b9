// Stand-in for the host's statistics uploader: the statistics server can't be had, so upload
// appends the signed data to logs/statistics.log.
package telnolor.stats.collector.provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;

import telnolor.stats.collector.ElementSigner;
import telnolor.stats.collector.StatisticsData;
import telnolor.xml.Element;

public class StatisticsUploader {

	private final ElementSigner signer;

	public StatisticsUploader(ElementSigner signer) {
		this.signer = signer;
	}

	public void upload(StatisticsData data, ResultCallback callback) {
		Element element = data.toElement(true);
		try {
			Path log = Paths.get("logs/statistics.log");
			Files.createDirectories(log.getParent());
			String line = element + " signature=" + signer.sign(element) + "\n";
			Files.write(log, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException | GeneralSecurityException ex) {
			callback.onFailure(ex);
			return;
		}
		callback.onSuccess(element);
	}

	public interface ResultCallback {

		void onFailure(Exception ex);

		void onSuccess(Element result);
	}
}
