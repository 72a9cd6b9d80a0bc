// Stand-in for the Melvirel server: its embedded H2 database, and SQL results written as Melvirel answers them.
package standin.melvirel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;

class Db {
	private static final Pattern FIRST_TABLE = Pattern.compile("\\bFROM\\s+([A-Za-z_][A-Za-z0-9_]*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern XML_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.-]*");

	private final Connection connection;

	Db() throws Exception {
		connection = DriverManager.getConnection("jdbc:h2:mem:melvirel-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		StringBuilder script = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				Db.class.getResourceAsStream("melvirel.sql"), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().startsWith("--")) {
					script.append(line).append('\n');
				}
			}
		}
		try (Statement st = connection.createStatement()) {
			for (String sql : script.toString().split(";\\s*\n")) {
				if (sql.trim().length() > 0) {
					st.execute(sql);
				}
			}
		}
	}

	void close() throws SQLException {
		connection.close();
	}

	private PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	List<Map<String, String>> query(String sql, Object... args) throws SQLException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i), rs.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The first column of the first row, or null. */
	String one(String sql, Object... args) throws SQLException {
		List<Map<String, String>> rows = query(sql, args);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	/**
	 * Runs the SQL and answers its rows as Melvirel does: tuple/old/ROW/COLUMN, the row named after
	 * rowName or else after the first table of the FROM clause; XML values inline, an unnamed column as "alias".
	 */
	String rows(String sql, String rowName, int position, int numRows, Object... args) throws SQLException {
		if (rowName == null) {
			Matcher m = FIRST_TABLE.matcher(sql);
			rowName = m.find() ? m.group(1).toUpperCase() : "row";
		}
		List<Map<String, String>> rows = query(sql, args);
		StringBuilder sb = new StringBuilder();
		for (int i = position; i < rows.size() && i < position + (long) numRows; i++) {
			sb.append("<tuple><old><").append(rowName).append('>');
			for (Map.Entry<String, String> col : rows.get(i).entrySet()) {
				String name = XML_NAME.matcher(col.getKey()).matches() ? col.getKey() : "alias";
				sb.append(element(name, col.getValue(), true));
			}
			sb.append("</").append(rowName).append("></old></tuple>");
		}
		return sb.toString();
	}

	static String element(String name, String value, boolean inlineXml) {
		if (value == null) {
			return "<" + name + "/>";
		}
		return "<" + name + ">" + (inlineXml && isXml(value) ? value : escape(value)) + "</" + name + ">";
	}

	private static boolean isXml(String value) {
		if (!value.startsWith("<")) {
			return false;
		}
		try {
			DocumentHelper.parseText(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A GMT date text as the Melvirel tables hold it. */
	static String gmt(long millis) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date(millis));
	}
}
