// Part of the stand-in platform.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.ResultSetHandler;

/**
 * The in-memory H2 database behind raw SQL and the entities whose metadata names a table (column =
 * "f" + field key). Its tables come from db/schema.sql.
 */
public final class Database {
    /**
     * The data lives in an in-memory H2 database in MySQL mode. DB_CLOSE_DELAY=-1 keeps it for the
     * life of the JVM, not in the platform's persistent database, so nothing survives a restart.
     */
    private static final String URL = "jdbc:h2:mem:conbs;DB_CLOSE_DELAY=-1;MODE=MySQL";
    private static Connection connection;

    private Database() {
    }

    /**
     * Every caller shares this one lazily opened JDBC connection, which stays in its default
     * auto-commit mode. The platform's pooled connections and transactions that can roll back have
     * no counterpart here.
     */
    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(URL);
            createTables();
        }
        return connection;
    }

    private static void createTables() throws SQLException {
        try (InputStream in = Database.class.getClassLoader().getResourceAsStream("db/schema.sql");
             Statement statement = connection.createStatement()) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read db/schema.sql", e);
        }
    }

    /** Empties the database (a new run). */
    static synchronized void reset() {
        if (connection != null) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
                createTables();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static int update(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** The rows of an entity's table, as records of its type (column = "f" + field key). */
    static Map<Object, DynamicObject> read(DynamicObjectType type, String table) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        query("SELECT * FROM " + table, null, resultSet -> {
            while (resultSet.next()) {
                DynamicObject row = new DynamicObject(type);
                for (IDataEntityProperty property : type.getProperties()) {
                    Object value = resultSet.getObject("f" + property.getName());
                    value = value instanceof Clob ? resultSet.getString("f" + property.getName()) : value;
                    row.set(property, ((DynamicProperty) property).convert(value));
                }
                rows.put(Store.key(row.getPkValue()), row);
            }
            return rows;
        });
        return rows;
    }

    /** Writes a record to its table, as a new row or over the row of its id. */
    static void write(String table, DynamicObject record) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            columns.add("f" + property.getName());
            Object value = record.get(property);
            values.add(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
        }
        update("MERGE INTO " + table + " (" + String.join(",", columns) + ") KEY (fid) VALUES ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
    }

    static void delete(String table, Object pk) {
        update("DELETE FROM " + table + " WHERE fid = ?", new Object[] {pk});
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
