/*
 * NRC stand-in: it stands in for the NRC (network room controller), the device that the NRC Update
 * Utility logs in to and upgrades. It is not the device; it speaks just what the program sends and
 * checks, on TCP port 80 of the address it is given: HTTP Digest auth, the "webview" link (POST
 * /webview, then binary frames: the startup log line, vitals every few seconds, the firmware
 * upgrade), and GET, PUT and DELETE of the files in its folder.
 *
 * Start: java stubs/nrc/NRCStandIn.java [address [folder [userID [password [maxLinks]]]]]
 * (defaults 127.0.0.1, nrc-files, Admin, Admin, 2). Port 80 needs root or CAP_NET_BIND_SERVICE.
 */
package nrc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NRCStandIn implements Closeable {
	public static final String REALM = "NRC";
	public static final String VERSION = "08.02.01.017";
	// MAC and serial number, padded to the 32 chars that follow "--S/N:" in the startup line.
	public static final String MAC_AND_SERIAL = String.format("%-32s", "001A2B3C4D5E-0008123456");
	private static final int PORT = 80;
	private static final int VITALS_INTERVAL = 5000;
	private static final int LINK_SILENCE_LIMIT = 60000;
	private static final Pattern DIGEST_FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	private final ServerSocket server;
	private final File folder;
	private final String user;
	private final String passwordHash; // the program sends md5hex(password) as the password
	private final int maxLinks;
	private int links = 0;
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private final long started = System.currentTimeMillis();
	/** Group and class codes of the frames that came in over webview links, in order. */
	public final List<String> framesReceived = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		File folder = new File(args.length > 1 ? args[1] : "nrc-files");
		String user = args.length > 2 ? args[2] : "Admin";
		String password = args.length > 3 ? args[3] : "Admin";
		int maxLinks = args.length > 4 ? Integer.parseInt(args[4]) : 2;
		NRCStandIn nrc = new NRCStandIn(address, folder, user, password, maxLinks);
		System.out.println("NRC stand-in on " + address + ":" + PORT + ", files in " + folder.getAbsolutePath());
		nrc.serve();
	}

	public NRCStandIn(String address, File folder, String user, String password, int maxLinks) throws IOException {
		this.folder = folder;
		this.user = user;
		this.passwordHash = md5(password);
		this.maxLinks = maxLinks;
		folder.mkdirs();
		server = new ServerSocket(PORT, 50, InetAddress.getByName(address));
	}

	/** Serves in a background thread; close() stops it. */
	public NRCStandIn start() {
		Thread t = new Thread(this::serve, "nrc-accept");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serveConnection(s), "nrc-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed()) System.out.println("accept: " + e);
			}
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)))
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a request line and its headers up to the blank line; null at end of stream. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) != -1) {
			head.write(ch);
			String text = head.toString(StandardCharsets.ISO_8859_1);
			if (text.endsWith("\r\n\r\n")) return text;
		}
		return null;
	}

	private static void reply(OutputStream out, String status, String header, byte[] body, boolean keepAlive) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + "\r\n");
		if (header != null) head.append(header).append("\r\n");
		if (body != null) head.append("Content-Length: ").append(body.length).append("\r\n");
		if (keepAlive) head.append("Connection: Keep-Alive\r\n");
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		if (body != null) out.write(body);
		out.flush();
	}

	private boolean authorized(String method, String uri, String authorization) {
		if (authorization == null || !authorization.startsWith("Digest ")) return false;
		Map<String, String> field = new HashMap<>();
		Matcher m = DIGEST_FIELD.matcher(authorization.substring(7));
		while (m.find()) field.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		String nonce = field.get("nonce");
		if (!user.equals(field.get("username")) || !REALM.equals(field.get("realm")) || !uri.equals(field.get("uri"))
				|| nonce == null || !nonces.contains(nonce))
			return false;
		String ha1 = md5(user + ":" + REALM + ":" + passwordHash);
		String ha2 = md5(method + ":" + uri);
		String response = md5(ha1 + ":" + nonce + ":" + field.get("nc") + ":" + field.get("cnonce") + ":" + field.get("qop") + ":" + ha2);
		return response.equals(field.get("response")) && nonces.remove(nonce);
	}

	private void serveConnection(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String head;
			while ((head = readHead(in)) != null) {
				String[] lines = head.split("\r\n");
				String[] request = lines[0].split(" ");
				if (request.length < 3) return;
				Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (String line : lines) {
					int colon = line.indexOf(':');
					if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
				String method = request[0], uri = request[1];
				int length = Integer.parseInt(headers.getOrDefault("Content-Length", "0"));
				boolean expectContinue = "100-continue".equalsIgnoreCase(headers.get("Expect"));
				boolean keepAlive = "keep-alive".equalsIgnoreCase(headers.get("Connection"));
				System.out.println(method + " " + uri);
				if (!method.equals("GET") && !authorized(method, uri, headers.get("Authorization"))) {
					// The body of a request that waits for 100 Continue has not been sent.
					if (!expectContinue) in.readNBytes(length);
					String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
					nonces.add(nonce);
					reply(out, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"",
							"<html><body>401 Unauthorized</body></html>".getBytes(StandardCharsets.ISO_8859_1), keepAlive);
					continue; // the connection stays open for the retry
				}
				File file = new File(folder, uri.substring(1));
				switch (method) {
				case "POST":
					in.readNBytes(length);
					if (!uri.equals("/webview")) {
						reply(out, "404 Not Found", null, new byte[0], false);
						return;
					}
					if (!takeLink()) {
						reply(out, "593 No Available Connections", null, new byte[0], false);
						return;
					}
					reply(out, "202 Accepted", null, null, keepAlive);
					serveLink(s, in, out);
					return;
				case "GET":
					reply(out, file.isFile() ? "200 OK" : "404 Not Found", null,
							file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0], keepAlive);
					break;
				case "PUT":
					if (expectContinue) {
						out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
					}
					byte[] data = in.readNBytes(length);
					if (data.length < length) return;
					file.getAbsoluteFile().getParentFile().mkdirs();
					Files.write(file.toPath(), data);
					reply(out, "204 No Content", null, null, keepAlive);
					break;
				case "DELETE":
					reply(out, file.delete() ? "200 OK" : "404 Not Found", null, new byte[0], keepAlive);
					break;
				default:
					reply(out, "501 Not Implemented", null, new byte[0], false);
					return;
				}
				if (!keepAlive) return;
			}
		} catch (IOException e) {
			System.out.println("connection: " + e);
		}
	}

	private synchronized boolean takeLink() {
		if (links >= maxLinks) return false;
		links++;
		return true;
	}

	private synchronized void releaseLink() {
		links--;
	}

	/** Frame: byte 0, length low byte, length high byte, group char, class char, body. */
	private static void send(OutputStream out, char group, char cls, String body) throws IOException {
		synchronized (out) {
			out.write(0);
			out.write(body.length() & 0xFF);
			out.write(body.length() >>> 8);
			out.write(group);
			out.write(cls);
			out.write(body.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
	}

	// While blocks arrive the percent is the count of blocks so far, at most 99: the link does not
	// say how large the firmware is.
	private static String firmwareProgress(int percent) {
		return String.format("%02X%02X+", 0, percent); // bus id, percent, status '+'
	}

	private void serveLink(Socket s, InputStream in, OutputStream out) throws IOException {
		send(out, 'A', 'm', "--NRC Startup, firmware version " + VERSION + " --S/N:" + MAC_AND_SERIAL);
		Thread vitals = new Thread(() -> {
			try {
				while (!s.isClosed()) {
					Thread.sleep(VITALS_INTERVAL);
					long uptime = (System.currentTimeMillis() - started) / 1000;
					send(out, 'A', 'v', String.format("%-32.32s", "up " + uptime + "s links " + links));
				}
			} catch (InterruptedException | IOException e) {
				// the link is over
			}
		}, "nrc-vitals");
		vitals.setDaemon(true);
		vitals.start();
		s.setSoTimeout(LINK_SILENCE_LIMIT);
		DataInputStream frames = new DataInputStream(in);
		boolean released = false;
		FileOutputStream firmware = null;
		byte[] lowHalf = null;
		int blocks = 0;
		try {
			int marker;
			while ((marker = frames.read()) != -1) {
				if (marker != 0) continue;
				int length = frames.readUnsignedByte() | frames.readUnsignedByte() << 8;
				String code = "" + (char) frames.readUnsignedByte() + (char) frames.readUnsignedByte();
				byte[] body = new byte[length];
				frames.readFully(body);
				framesReceived.add(code);
				switch (code) {
				case "Ac": // the program closes its side right after this
					vitals.interrupt();
					if (!released) releaseLink();
					released = true;
					break;
				case "Ns":
					if (firmware != null) firmware.close();
					firmware = new FileOutputStream(new File(folder, new String(body, StandardCharsets.ISO_8859_1)));
					lowHalf = null;
					blocks = 0;
					break;
				case "Nl":
					lowHalf = body;
					break;
				case "Nh":
					if (firmware != null && lowHalf != null) {
						firmware.write(lowHalf);
						firmware.write(body);
						lowHalf = null;
						send(out, 'W', 'F', firmwareProgress(Math.min(99, ++blocks)));
					}
					break;
				case "Kb":
					if (firmware != null && new String(body, StandardCharsets.ISO_8859_1).equals("EFs")) {
						firmware.close();
						firmware = null;
						send(out, 'W', 'F', firmwareProgress(100));
					}
					break;
				default: // "xx" keep-alive: no answer
					break;
				}
			}
		} finally {
			vitals.interrupt();
			if (firmware != null) firmware.close();
			if (!released) releaseLink();
		}
	}
}
