package telnolor.licence;

import java.util.Map;
import java.util.Optional;

/**
 * Handed in by each licensed component; its metrics are sent with the licence request.
 */
public interface ServerVerifiableMetricsProvider {

	Optional<Map<String, String>> getServerVerifiableMetrics();
}
