/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.servicehelper.coderule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/** Bill numbers: a running number per entity and org, kept in the store. */
public class CodeRuleServiceHelper {

	public static synchronized String getNumber(String entityNumber, DynamicObject bill, String orgId) {
		try {
			long number = 1L;
			try (PreparedStatement statement = DB.prepare("SELECT fnumber FROM t_coderule WHERE fentity = ? AND forg = ?",
					Arrays.asList(entityNumber, orgId)); ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					number = rs.getLong(1) + 1;
				}
			}
			String sql = number == 1L ? "INSERT INTO t_coderule (fnumber, fentity, forg) VALUES (?, ?, ?)"
					: "UPDATE t_coderule SET fnumber = ? WHERE fentity = ? AND forg = ?";
			try (PreparedStatement statement = DB.prepare(sql, Arrays.asList(number, entityNumber, orgId))) {
				statement.execute();
			}
			return String.format("%s-%06d", entityNumber.toUpperCase(), number);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
