/*
 * VersionTable kept in the bundle's own database: one row per migration step with its version
 * number (the key), description, modification date as epoch milliseconds, success flag and the
 * step's script compressed with CompressionUtils. SQL and IO failures come out as
 * MigrationException with the cause.
 */
package com.welvera.osgi.fw.migration.persistence.impl;

import com.welvera.osgi.fw.migration.persistence.Version;
import com.welvera.osgi.fw.migration.persistence.VersionTable;
import com.welvera.osgi.fw.migration.persistence.exception.MigrationException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class VersionTableImpl implements VersionTable {

	/**
	 * exists looks up this same name, so it has to match the table that initialize creates.
	 */
	public static final String TABLE_NAME="VersionTable";

	/**
	 * The column order here sets the indexes that query reads, from 1 for version to 5 for the
	 * compressed script.
	 */
	private static final String SELECT="SELECT version, description, modification_date, success, update_sql FROM " + TABLE_NAME;

	private final Connection connection;

	/**
	 * None of the methods closes this connection; MigrationServiceImpl closes it through
	 * try-with-resources.
	 */
	public VersionTableImpl(Connection connection) {
		this.connection = connection;
	}

	@Override
	public void initialize() throws MigrationException {
		// IF NOT EXISTS makes a repeated call harmless; version is the primary key, so a second
		// row with the same number is rejected and comes out as MigrationException.
		execute("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (version INTEGER PRIMARY KEY, description TEXT,"
				+ " modification_date INTEGER, success BOOLEAN, update_sql BLOB)");
	}

	@Override
	public void clear() throws MigrationException {
		execute("DELETE FROM " + TABLE_NAME);
	}

	@Override
	public void drop() throws MigrationException {
		// Without IF EXISTS, this statement fails when the table is already gone, and the failure
		// comes out as MigrationException.
		execute("DROP TABLE " + TABLE_NAME);
	}

	@Override
	public boolean exists() throws MigrationException {
		// True when the driver's metadata lists at least one table under this name.
		try (ResultSet tables = connection.getMetaData().getTables(null, null, TABLE_NAME, null)) {
			return tables.next();
		} catch (SQLException e) {
			throw new MigrationException("VersionTable exists SQLException", e);
		}
	}

	@Override
	public Version getLastVersion() throws MigrationException {
		// Gives the row with the highest version number, not the latest insert; an empty table
		// gives null.
		List<Version> versions = query(SELECT + " ORDER BY version DESC LIMIT 1");
		return versions.isEmpty() ? null : versions.get(0);
	}

	@Override
	public Version getFirstVersion() throws MigrationException {
		List<Version> versions = query(SELECT + " ORDER BY version ASC LIMIT 1");
		return versions.isEmpty() ? null : versions.get(0);
	}

	@Override
	public List<Version> getAllVersions() throws MigrationException {
		return query(SELECT + " ORDER BY version ASC");
	}

	@Override
	public void addVersion(Version version) throws MigrationException {
		// Version is listed last so that write can bind the same five values, in the same order,
		// both here and for the update's WHERE clause.
		write("INSERT INTO " + TABLE_NAME + " (description, modification_date, success, update_sql, version) VALUES (?, ?, ?, ?, ?)", version);
	}

	@Override
	public void removeVersion(Version version) throws MigrationException {
		execute("DELETE FROM " + TABLE_NAME + " WHERE version = ?", version.getVersion());
	}

	@Override
	public void updateVersion(Version version) throws MigrationException {
		write("UPDATE " + TABLE_NAME + " SET description = ?, modification_date = ?, success = ?, update_sql = ? WHERE version = ?", version);
	}

	/**
	 * Binds the parameters in order starting at index 1 and runs the statement as an update; any
	 * SQLException is wrapped together with the SQL text.
	 */
	private void execute(String sql, Object... parameters) throws MigrationException {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for(int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new MigrationException("VersionTable SQLException on " + sql, e);
		}
	}

	private void write(String sql, Version version) throws MigrationException {
		try {
			// The date is stored as epoch milliseconds, and the script is compressed before it is
			// bound.
			execute(sql, version.getDescription(), version.getModificationDate().getMillis(), version.getSuccess(),
					CompressionUtils.zipByteArray(version.getScript()), version.getVersion());
		} catch (IOException e) {
			throw new MigrationException("VersionTable IOException while compressing the script", e);
		}
	}

	private List<Version> query(String sql) throws MigrationException {
		List<Version> versions = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet rows = statement.executeQuery()) {
			while(rows.next()) {
				// Undoes the conversions made by write: milliseconds become a DateTime again and
				// the stored bytes are uncompressed.
				versions.add(new Version(rows.getInt(1), rows.getString(2), new DateTime(rows.getLong(3)), rows.getBoolean(4),
						CompressionUtils.unzipByteArray(rows.getBytes(5))));
			}
		} catch (SQLException e) {
			throw new MigrationException("VersionTable SQLException on " + sql, e);
		} catch (IOException e) {
			throw new MigrationException("VersionTable IOException while uncompressing the script", e);
		}
		return versions;
	}
}
