/* Stand-in for another module (kd.bd.mpdm): a small working replacement written from this library's calls, not that module itself. */
package kd.bd.mpdm.business.helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import kd.bos.db.DB;

/** System parameters, kept in the store's t_sysparam; a parameter that is not set is off. */
public class SystemCallParamHelper {

	public static boolean isEnable(String entityNumber, String paramKey) {
		try (PreparedStatement statement = DB.prepare("SELECT fvalue FROM t_sysparam WHERE fentity = ? AND fkey = ?",
				Arrays.asList(entityNumber, paramKey)); ResultSet rs = statement.executeQuery()) {
			return rs.next() && ("1".equals(rs.getString(1)) || "true".equals(rs.getString(1)));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
