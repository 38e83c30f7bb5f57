/*
 * Stand-in for the SQLite JDBC driver SQLite.JDBCDriver, which no registry serves. It registers
 * itself with DriverManager when loaded, accepts URLs of the form jdbc:sqlite:/<path> and hands
 * each connection on to the org.xerial sqlite-jdbc driver, properties (user, password) included.
 */
package SQLite;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JDBCDriver implements Driver {

	private static final String URL_PREFIX = "jdbc:sqlite:/";

	private final Driver sqlite = new org.sqlite.JDBC();

	static {
		try {
			DriverManager.registerDriver(new JDBCDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		return sqlite.connect("jdbc:sqlite:" + url.substring(URL_PREFIX.length()), info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return sqlite.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return sqlite.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
