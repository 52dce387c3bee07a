/*
 * Returns the current system time as a java.sql Date, a Time, or a Timestamp's toString text
 * (yyyy-mm-dd hh:mm:ss.fffffffff).
 */
package ewp.comm;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class EwpCurrentDateTime {

	public static Date getCurrentDate() {
		return new Date(System.currentTimeMillis());
	}

	public static Time getCurrentTime() {
		return new Time(System.currentTimeMillis());
	}

	public static String getCurrentTimestampECC() {
		return new Timestamp(System.currentTimeMillis()).toString();
	}
}
