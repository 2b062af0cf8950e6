/*
 * Holds one JDBC connection to a SQLite file. The constructor opens it, every method uses it, and
 * close ends it. createTable builds its statement and runs it through query, which binds
 * parameters. select instead pastes its clauses together and reads the whole result into maps.
 * Each method catches SQLException and hands it to fail; after that, select returns the rows read
 * so far and checkTable returns false.
 */
package me.qualelio.rationteleport;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The SQLite database RationTeleport.db in the plug-in's data folder. Statements come built by the
 * plug-in; a failed one is logged with its SQL.
 */
public class SQLBridge {

    private final JavaPlugin plugin;
    private Connection connection;

    public SQLBridge(JavaPlugin plugin) {
        this.plugin = plugin;
        // SQLite creates a missing database file on connect but not its parent folders, so the
        // data folder has to exist first.
        plugin.getDataFolder().mkdirs();
        String url = "jdbc:sqlite:" + new File(plugin.getDataFolder(), "RationTeleport.db");
        try {
            connection = DriverManager.getConnection(url);
        } catch (SQLException e) {
            fail(e, url);
        }
    }

    private void fail(SQLException e, String sql) {
        plugin.getLogger().log(Level.SEVERE, "SQL failed: " + sql, e);
    }

    public boolean checkTable(String table) {
        // The name is a JDBC pattern, so _ and % in it act as wildcards; the null catalog, schema
        // and types match any.
        try (ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
            return tables.next();
        } catch (SQLException e) {
            fail(e, "tables named " + table);
            return false;
        }
    }

    public void createTable(String table, String[] columns, String[] dims) {
        String sql = "create table " + table + " (";
        for (int i = 0; i < columns.length; i++) {
            // Pairs columns with dims by index, so dims needs at least as many entries; {"a","b"}
            // with {"text","int"} on table t gives "create table t (a text, b int);".
            sql += (i > 0 ? ", " : "") + columns[i] + " " + dims[i];
        }
        query(sql + ");");
    }

    /** Rows numbered from 0, each a map from column name to value; empty when nothing matches. */
    public HashMap<Integer, HashMap<String, Object>> select(String columns, String table, String where,
            String groupBy, String orderBy) {
        // Clauses go in as given rather than bound, and where is always emitted, so a caller
        // passes a condition even to take every row.
        String sql = "select " + columns + " from " + table + " where " + where
                + (groupBy != null ? " group by " + groupBy : "") + (orderBy != null ? " order by " + orderBy : "");
        HashMap<Integer, HashMap<String, Object>> rows = new HashMap<>();
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            ResultSetMetaData meta = result.getMetaData();
            while (result.next()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnName(i), result.getObject(i));
                }
                // rows.size() before the put numbers the rows 0, 1, 2 in result order.
                rows.put(rows.size(), row);
            }
        } catch (SQLException e) {
            fail(e, sql);
        }
        return rows;
    }

    /** Runs sql with params bound, in order, to its ? marks. */
    public void query(String sql, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        } catch (SQLException e) {
            fail(e, sql);
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            fail(e, "close");
        }
    }
}
