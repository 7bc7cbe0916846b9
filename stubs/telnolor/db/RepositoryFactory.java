// Stand-in for the host's repository factory: a user repository on the JDBC database at uri.
package telnolor.db;

import java.sql.SQLException;
import java.util.Map;

public class RepositoryFactory {

	/**
	 * Throws when uri is null or the database can't be opened.
	 */
	public static UserRepository getUserRepository(String cls, String uri, Map<String, String> params) throws SQLException {
		return new UserRepository(uri);
	}
}
