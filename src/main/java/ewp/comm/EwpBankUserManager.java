/*
 * Looks up an employee's row in ewp_bank_user by emp_id and returns it as an EwpBankUser, or null
 * if no row matches.
 */
package ewp.comm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EwpBankUserManager {

	public static EwpBankUser findEmpInfo(String empId) throws SQLException {
		try (Connection con = EwpSession.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT bank_code,sbu_num,district_code FROM ewp_bank_user WHERE emp_id=?")) {
			ps.setString(1, empId);
			ResultSet rs = ps.executeQuery();
			// Only the first row is read, and SQL NULL columns become null fields.
			return rs.next() ? new EwpBankUser(rs.getString(1), rs.getString(2), rs.getString(3)) : null;
		}
	}
}
