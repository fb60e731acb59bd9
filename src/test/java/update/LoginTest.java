package update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static update.ConnStatEvent.connGotVersion;
import static update.ConnStatEvent.connStatBadAuth;
import static update.ConnStatEvent.connStatCantFind;
import static update.ConnStatEvent.connStatConnected;
import static update.ConnStatEvent.connStatDisconnected;
import static update.ConnStatEvent.connStatNoConnections;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nrc.NRCStandIn;

class LoginTest {
	static final String HOST = "127.0.0.2";
	@TempDir
	File folder;
	NRCStandIn nrc;

	@BeforeEach
	void startNRC() throws Exception {
		// A maxLinks of 1 is what lets loginFailures provoke the no-connections status with just
		// two logins.
		nrc = new NRCStandIn(HOST, folder, "Admin", "Admin", 1).start();
	}

	@AfterEach
	void stopNRC() throws Exception {
		nrc.close();
	}

	@Test
	void loginShowsVersionAndSerial() throws Exception {
		Recorder r = new Recorder();
		StateDeltaThread2 link = r.connect(HOST, false);
		assertEquals(List.of(connStatConnected, connGotVersion), r.statuses);
		assertEquals("v" + NRCStandIn.VERSION, link.fNRCVersion);
		// Both sides are trimmed because MAC_AND_SERIAL is padded to 32 characters.
		assertEquals("S/N:" + NRCStandIn.MAC_AND_SERIAL.trim(), link.fNRCMacAndSerial.trim());
		Recorder.logout(link);
	}

	@Test
	void logoutDisconnectsAndFreesTheLink() throws Exception {
		Recorder r = new Recorder();
		StateDeltaThread2 link = r.connect(HOST, false);
		Recorder.logout(link);
		assertEquals(connStatDisconnected, r.statuses.get(r.statuses.size() - 1), r.statuses.toString());
		// The NRCStandIn records frames on its own connection thread, so the test waits for Ac
		// before asserting it.
		Recorder.await(() -> nrc.framesReceived.contains("Ac"));
		assertTrue(nrc.framesReceived.contains("Ac"));

		Recorder again = new Recorder();
		StateDeltaThread2 second = again.login(HOST, "Admin", "Admin", false);
		// login does not wait, so the test polls until the first status arrives.
		Recorder.await(() -> !again.statuses.isEmpty());
		assertEquals(connStatConnected, again.statuses.get(0));
		Recorder.logout(second);
	}

	@Test
	void loginFailures() throws Exception {
		Recorder badPassword = new Recorder();
		// join waits at most 5 s for the link thread before the statuses are read.
		badPassword.login(HOST, "Admin", "wrong", false).join(5000);
		assertEquals(List.of(connStatBadAuth), badPassword.statuses);

		Recorder noHost = new Recorder();
		// Nothing listens on 127.0.0.3.
		noHost.login("127.0.0.3", "Admin", "Admin", false).join(5000);
		assertEquals(List.of(connStatCantFind), noHost.statuses);

		Recorder first = new Recorder();
		StateDeltaThread2 link = first.login(HOST, "Admin", "Admin", false);
		Recorder.await(() -> first.statuses.contains(connStatConnected));
		Recorder second = new Recorder();
		// first still holds the only link, so this login is refused with connStatNoConnections.
		second.login(HOST, "Admin", "Admin", false).join(5000);
		assertEquals(List.of(connStatNoConnections), second.statuses);
		Recorder.logout(link);
	}
}
