package ewp.comm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EwpEncrypt {

	// RC4 under key; mode "E": text in, hex out; mode "D": hex in, text out
	public static String rc4(String text, String key, String mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "ARCFOUR"));
		if (mode.equals("E")) {
			return HexFormat.of().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		return new String(cipher.doFinal(HexFormat.of().parseHex(text)), StandardCharsets.UTF_8);
	}
}
