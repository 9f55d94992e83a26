/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.db;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * The one store: an embedded H2 database (in memory unless the system property sfc.store.url
 * names another). When it opens, a table is made for every entity whose metadata is on the class
 * path, so raw SQL and the services see the same tables.
 */
public class DB {

	private static Connection connection;
	private static final Set<String> TABLES = new HashSet<>();

	/**
	 * The route argument is ignored in this stub: every statement runs on the single H2
	 * connection, whereas the platform uses the DBRoute to choose which database the SQL goes to.
	 */
	public static void execute(DBRoute route, SqlBuilder sql) {
		try (PreparedStatement statement = prepare(sql.getSql(), sql.getParams())) {
			statement.execute();
		} catch (SQLException e) {
			throw new IllegalStateException(sql.getSql(), e);
		}
	}

	/**
	 * As in execute, the route is ignored here, and the query always runs on this store's one
	 * connection rather than on the database the route would select.
	 */
	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		List<Row> rows = new ArrayList<>();
		try (PreparedStatement statement = prepare(sql.getSql(), sql.getParams()); ResultSet rs = statement.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			List<String> names = new ArrayList<>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				names.add(meta.getColumnLabel(i));
			}
			while (rs.next()) {
				List<Object> values = new ArrayList<>();
				for (int i = 1; i <= names.size(); i++) {
					Object value = rs.getObject(i);
					values.add(value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
				}
				rows.add(new Row(names, values));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(sql.getSql(), e);
		}
		return new DataSet(rows);
	}

	/** Prepares SQL with its parameters; dates become timestamps and booleans "1" or "0". */
	public static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		PreparedStatement statement = getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object value = params.get(i);
			if (value instanceof Date) {
				value = new Timestamp(((Date) value).getTime());
			} else if (value instanceof Boolean) {
				value = (Boolean) value ? "1" : "0";
			}
			statement.setObject(i + 1, value);
		}
		return statement;
	}

	public static synchronized Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(System.getProperty("sfc.store.url", "jdbc:h2:mem:sfc;DB_CLOSE_DELAY=-1"));
			createTables();
		}
		return connection;
	}

	/** Empties the store: every table is dropped and made anew. */
	public static synchronized void reset() {
		try (Statement statement = getConnection().createStatement()) {
			statement.execute("DROP ALL OBJECTS");
			TABLES.clear();
			createTables();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void createTables() throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute("CREATE SEQUENCE IF NOT EXISTS seq_ids START WITH 100001");
			statement.execute("CREATE TABLE IF NOT EXISTS t_coderule (fentity VARCHAR, forg VARCHAR, fnumber BIGINT)");
			statement.execute("CREATE TABLE IF NOT EXISTS t_sysparam (fentity VARCHAR, fkey VARCHAR, fvalue VARCHAR)");
		}
		for (String entity : metadataNames()) {
			ensureTables(EntityMetadataCache.getDataEntityType(entity));
		}
	}

	/** Makes the tables of an entity, of its entries and of the entities it refers to. */
	public static synchronized void ensureTables(DynamicObjectType type) throws SQLException {
		if (!TABLES.add(type.getTable().toLowerCase())) {
			return;
		}
		StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getTable() + " (" + type.getPkColumn() + " BIGINT PRIMARY KEY");
		if (type.getParentColumn() != null) {
			ddl.append(", ").append(type.getParentColumn()).append(" BIGINT");
		}
		List<DynamicObjectType> next = new ArrayList<>();
		for (IDataEntityProperty property : type.getProperties()) {
			if (property instanceof EntryProp) {
				next.add(((EntryProp) property).getItemType());
				continue;
			}
			DynamicProperty field = (DynamicProperty) property;
			if (!"id".equals(field.getName())) {
				ddl.append(", ").append(field.getColumn()).append(' ').append(columnType(field.getType()));
			}
			if (field.isRef()) {
				next.add(EntityMetadataCache.getDataEntityType(field.getTarget()));
			}
		}
		try (Statement statement = getConnection().createStatement()) {
			statement.execute(ddl.append(')').toString());
		}
		for (DynamicObjectType type2 : next) {
			ensureTables(type2);
		}
	}

	private static String columnType(String type) {
		switch (type) {
			case "long":
			case "ref":
				return "BIGINT DEFAULT 0";
			case "integer":
				return "INT DEFAULT 0";
			case "decimal":
				return "DECIMAL(30,10) DEFAULT 0";
			case "date":
				return "TIMESTAMP";
			case "boolean":
				return "CHAR(1) DEFAULT '0'";
			default:
				return "VARCHAR DEFAULT ''";
		}
	}

	/** The entities that have a metadata file on the class path. */
	private static Set<String> metadataNames() {
		Set<String> names = new HashSet<>();
		try {
			Enumeration<URL> urls = DB.class.getClassLoader().getResources("metadata");
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("jar".equals(url.getProtocol())) {
					Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (name.startsWith("metadata/") && name.endsWith(".json")) {
							names.add(name.substring(9, name.length() - 5));
						}
					}
				} else {
					for (String name : new File(url.toURI()).list()) {
						if (name.endsWith(".json")) {
							names.add(name.substring(0, name.length() - 5));
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("metadata", e);
		}
		return names;
	}
}
