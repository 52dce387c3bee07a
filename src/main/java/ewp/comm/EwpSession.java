/*
 * Opens JDBC connections from the ewpcommProps settings and checks for a portal session row in
 * ewp_session. A matching row's nine columns are turned into one comma-joined string.
 */
package ewp.comm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

public class EwpSession {

	/**
	 * Each call opens a new connection, and the caller must close it.
	 */
	static Connection getConnection() throws SQLException {
		ResourceBundle bundle = ResourceBundle.getBundle("ewpcommProps");
		return DriverManager.getConnection(bundle.getString("EWPDbUrl"), bundle.getString("EWPDbUser"), bundle.getString("EWPDbPassword"));
	}

	// "group,unitSeq,deptCode,divCode,regCode,ctrCode,secCode,brCode,fullUserName", or "" when the portal session is not there
	public static String chksession(String user, String id, String group) throws SQLException {
		try (Connection con = getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT sys_code,unit_seq,dept_code,div_code,reg_code,ctr_code,sec_code,br_code,full_user_name"
						+ " FROM ewp_session WHERE user_id=? AND session_id=? AND sys_code=?")) {
			ps.setString(1, user);
			ps.setString(2, id);
			ps.setString(3, group);
			ResultSet rs = ps.executeQuery();
			String result = "";
			if (rs.next()) {
				// Columns are joined in select order with sys_code first, and a SQL NULL appends
				// the text null, so the result looks like QAS,null,D1,….
				for (int i = 1; i <= 9; i++) {
					result += (i > 1 ? "," : "") + rs.getString(i);
				}
			}
			return result;
		}
	}
}
