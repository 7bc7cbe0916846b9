// Stand-in for the host's user repository: users and their data in a JDBC database, its tables
// made when missing.
package telnolor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import telnolor.xmpp.BareJID;

public class UserRepository {

	private final String uri;

	UserRepository(String uri) throws SQLException {
		this.uri = uri;
		update("create table if not exists users (jid varchar(2049) primary key)");
		update("create table if not exists user_data (jid varchar(2049), data_key varchar(255), data_value varchar(4096), primary key (jid, data_key))");
	}

	public boolean userExists(BareJID user) throws SQLException {
		return query("select jid from users where jid = ?", user.toString()) != null;
	}

	public void addUser(BareJID user) throws SQLException {
		update("insert into users (jid) values (?)", user.toString());
	}

	public String getData(BareJID user, String key) throws SQLException {
		return query("select data_value from user_data where jid = ? and data_key = ?", user.toString(), key);
	}

	public void setData(BareJID user, String key, String value) throws SQLException {
		update("merge into user_data (jid, data_key, data_value) key (jid, data_key) values (?, ?, ?)", user.toString(), key, value);
	}

	private void update(String sql, String... params) throws SQLException {
		try (Connection connection = DriverManager.getConnection(uri); PreparedStatement statement = prepare(connection, sql, params)) {
			statement.executeUpdate();
		}
	}

	private String query(String sql, String... params) throws SQLException {
		try (Connection connection = DriverManager.getConnection(uri); PreparedStatement statement = prepare(connection, sql, params);
			 ResultSet resultSet = statement.executeQuery()) {
			return resultSet.next() ? resultSet.getString(1) : null;
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, String... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			statement.setString(i + 1, params[i]);
		}
		return statement;
	}
}
