/*
 * Holds the bank code, SBU number and district code read for one employee, set once in the
 * constructor with no setters.
 */
package ewp.comm;

public class EwpBankUser {

	private String bankCode, sbuNum, districtCode;

	public EwpBankUser(String bankCode, String sbuNum, String districtCode) {
		this.bankCode = bankCode;
		this.sbuNum = sbuNum;
		this.districtCode = districtCode;
	}

	public String getBankCode() {
		return bankCode;
	}

	public String getSbuNum() {
		return sbuNum;
	}

	public String getDistrictCode() {
		return districtCode;
	}
}
