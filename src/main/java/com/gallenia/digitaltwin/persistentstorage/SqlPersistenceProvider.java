/*
 * Keeps each twin's JSON in one SQL row keyed by model and id, all through a single JDBC
 * connection that is opened lazily. Both public methods are synchronized on the provider, so only
 * one call at a time uses that connection, and each call first goes through connection(). A write
 * is an update, followed by an insert when no row matched. Any SQLException goes through failed(),
 * which closes and drops the connection so the next call starts fresh, and reaches the caller as
 * an unchecked exception.
 */
package com.gallenia.digitaltwin.persistentstorage;

import com.gallenia.digitaltwin.core.PersistenceProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stores twins over JDBC (SQLite, SQL Server) in the table DigitalTwins, one row (Model, Id, Json) per twin.
 * The table is created when missing; the connection is opened at first use and reopened after a failure.
 */
public class SqlPersistenceProvider implements PersistenceProvider {
    private static final String TABLE = "DigitalTwins";

    private final String _connectionString;
    private Connection _connection;

    /**
     * Creates a provider for a database.
     * @param connectionString the JDBC connection string, e.g. jdbc:sqlite:/path/twins.db or jdbc:sqlserver://...
     */
    public SqlPersistenceProvider(String connectionString) {
        _connectionString = connectionString;
    }

    @Override
    public synchronized String getInstance(String model, String id) {
        try (PreparedStatement select = connection().prepareStatement("SELECT Json FROM " + TABLE + " WHERE Model = ? AND Id = ?")) {
            select.setString(1, model);
            select.setString(2, id);
            try (ResultSet rows = select.executeQuery()) {
                // The primary key on (Model, Id) allows at most one row, so only the first is
                // read; no row gives null.
                return rows.next() ? rows.getString(1) : null;
            }
        } catch (SQLException e) {
            throw failed(e);
        }
    }

    @Override
    public synchronized void updateInstance(String model, String id, String json) {
        try (PreparedStatement update = connection().prepareStatement("UPDATE " + TABLE + " SET Json = ? WHERE Model = ? AND Id = ?")) {
            update.setString(1, json);
            update.setString(2, model);
            update.setString(3, id);
            // Zero affected rows means the twin has no row yet, so it is inserted; otherwise the
            // existing row now holds the new JSON.
            if (update.executeUpdate() == 0) {
                try (PreparedStatement insert = _connection.prepareStatement("INSERT INTO " + TABLE + " (Model, Id, Json) VALUES (?, ?, ?)")) {
                    insert.setString(1, model);
                    insert.setString(2, id);
                    insert.setString(3, json);
                    insert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw failed(e);
        }
    }

    private Connection connection() throws SQLException {
        // Opens again after failed() set the field to null, or after the connection was closed
        // some other way.
        if (_connection == null || _connection.isClosed()) {
            _connection = DriverManager.getConnection(_connectionString);
            try (ResultSet tables = _connection.getMetaData().getTables(null, null, TABLE, null)) {
                if (!tables.next()) {
                    // A connection string starting with jdbc:sqlite gets TEXT for the JSON column;
                    // any other gets NVARCHAR(MAX).
                    String text = _connectionString.startsWith("jdbc:sqlite") ? "TEXT" : "NVARCHAR(MAX)";
                    try (Statement create = _connection.createStatement()) {
                        create.executeUpdate("CREATE TABLE " + TABLE + " (Model NVARCHAR(128) NOT NULL, Id NVARCHAR(256) NOT NULL, Json " + text + ", PRIMARY KEY (Model, Id))");
                    }
                }
            }
        }
        return _connection;
    }

    /**
     * Close errors are swallowed so that the original SQLException is the one reported.
     */
    private RuntimeException failed(SQLException e) {
        try {
            if (_connection != null) {
                _connection.close();
            }
        } catch (SQLException ignored) {
        }
        _connection = null;
        return new RuntimeException("SQL persistence store failed: " + e.getMessage(), e);
    }
}
