/*
 * Appends one space-joined line to the file named by EWPLogFile in the ewpcommProps bundle.
 */
package ewp.comm;

import java.io.FileWriter;
import java.util.ResourceBundle;

public class EwpLogFile {

	public static void writeLogECC(String type, String timestamp, String source, String message) {
		String line = type + " " + timestamp + " " + source + " " + message;
		try (FileWriter out = new FileWriter(ResourceBundle.getBundle("ewpcommProps").getString("EWPLogFile"), true)) {
			out.write(line + System.lineSeparator());
		} catch (Exception ex) {
			// Any failure sends the line and its cause to stderr, so nothing is thrown to the
			// caller.
			System.err.println(line + " (log: " + ex + ")");
		}
	}
}
