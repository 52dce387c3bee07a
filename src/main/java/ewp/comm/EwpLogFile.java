package ewp.comm;

import java.io.FileWriter;
import java.util.ResourceBundle;

public class EwpLogFile {

	public static void writeLogECC(String type, String timestamp, String source, String message) {
		try (FileWriter out = new FileWriter(ResourceBundle.getBundle("ewpcommProps").getString("EWPLogFile"), true)) {
			out.write(type + " " + timestamp + " " + source + " " + message + System.lineSeparator());
		} catch (Exception ex) {
			System.err.println(type + " " + timestamp + " " + source + " " + message + " (log: " + ex + ")");
		}
	}
}
