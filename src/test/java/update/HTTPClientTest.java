/*
 * Checks that HTTPClient.processHeaders answers a Digest 401 challenge with a retry whose nonce,
 * opaque and response are taken from the challenge by field name, and that it returns the status
 * of the reply to that retry.
 */
package update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class HTTPClientTest {

	@Test
	void digestChallengeIsReadByNameInAnyOrder() {
		// Both replies are queued back to back: the 401 and then the 200 for the retry.
		// Content-Length 0 lets each reply end at its blank line.
		String replies = "HTTP/1.1 401 Unauthorized\r\n"
				+ "WWW-Authenticate: Digest realm=\"NRC\", qop=\"auth\", nonce=\"n1\", opaque=\"o1\"\r\n"
				+ "Content-Length: 0\r\n\r\n"
				+ "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		HTTPClient client = new HTTPClient();
		assertEquals(200, client.processHeaders(new BufferedInputStream(new ByteArrayInputStream(replies.getBytes(StandardCharsets.ISO_8859_1))),
				new BufferedOutputStream(sent), "Admin", "pw", "/index.htm", "GET", "nrc", "", false));

		String request = sent.toString(StandardCharsets.ISO_8859_1);
		Matcher cnonce = Pattern.compile("cnonce=\"([^\"]*)\"").matcher(request);
		assertTrue(cnonce.find(), request);
		// The expected qop=auth digest is MD5(HA1:nonce:nc:cnonce:qop:HA2), with HA1 =
		// MD5(user:realm:password) and HA2 = MD5(method:uri). The cnonce is read back from the
		// request because the client picks it.
		String response = client.md5Hex(client.md5Hex("Admin:NRC:pw") + ":n1:00000001:" + cnonce.group(1) + ":auth:" + client.md5Hex("GET:/index.htm"));
		// The leading space in " nonce=" keeps the check from matching inside cnonce.
		assertTrue(request.contains(" nonce=\"n1\", ") && request.contains("opaque=\"o1\"") && request.contains("response=\"" + response + "\""), request);
	}
}
