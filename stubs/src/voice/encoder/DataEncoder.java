// Stand-in for the sound Wi-Fi library's encoder: turns the Wi-Fi name and password into the text of symbols
// that VoicePlayer plays as tones (the UTF-8 bytes of each in hex, joined by "-").
package voice.encoder;

import java.nio.charset.StandardCharsets;

public class DataEncoder {
	/** the symbols a message is made of, in the order of the tones after the start and end tones */
	public static final String SYMBOLS = "0123456789abcdef-";

	public static String encodeSSIDWiFi(String ssid, String pwd) {
		return hex(ssid) + "-" + hex(pwd);
	}

	private static String hex(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
			sb.append(SYMBOLS.charAt((b >> 4) & 0xf)).append(SYMBOLS.charAt(b & 0xf));
		return sb.toString();
	}
}
