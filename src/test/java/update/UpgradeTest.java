package update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nrc.NRCStandIn;

class UpgradeTest {
	static final String HOST = "127.0.0.2";
	@TempDir
	File work;
	File nrcFolder;
	File zip;
	NRCStandIn nrc;
	byte[] page = new byte[700];
	/**
	 * This is 1032 bytes filled with i*7, so any misplaced byte shows up in the stored copy.
	 */
	byte[] firmware = new byte[2 * 516];

	@BeforeEach
	void startNRC() throws Exception {
		for (int i = 0; i < page.length; i++) page[i] = (byte) i;
		for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
		nrcFolder = new File(work, "nrc");
		zip = new File(work, "WV08AA01.zip");
		// A maxLinks of 2 leaves room for one link per test.
		nrc = new NRCStandIn(HOST, nrcFolder, "Admin", "Admin", 2).start();
	}

	@AfterEach
	void stopNRC() throws Exception {
		nrc.close();
	}

	void writeZip() throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("index.htm"));
			out.write(page);
			out.putNextEntry(new ZipEntry("FW08AA01.fw"));
			out.write(firmware);
			// No data is written for empty.cfg, so the upgrade must also handle a zero-length
			// file.
			out.putNextEntry(new ZipEntry("empty.cfg"));
		}
	}

	/** Runs Upgrade on the logged-in link and returns the file messages of that run. */
	List<String> upgrade(Recorder r, StateDeltaThread2 link) throws Exception {
		// Clearing both lets the wait and the returned list cover this run only.
		r.messages.clear();
		r.last = null;
		link.nrcUpdate(zip.getPath());
		// Progress 100 marks the end. await gives up after 400 polls of 50 ms (20 s), and then the
		// assertion shows the messages collected so far.
		Recorder.await(() -> r.last != null && r.last.getProgPct() == 100);
		assertEquals("Upgrade success. rebooting on NRC", r.last.getProgMsg(), r.messages.toString());
		// Dropping the verifying and Upgrad… lines leaves only the per-file write messages.
		return r.messages.stream().filter(m -> !m.startsWith("verifying ") && !m.startsWith("Upgrad")).collect(Collectors.toList());
	}

	@Test
	void upgradeWritesWhatDiffersThenFirmware() throws Exception {
		writeZip();
		Recorder r = new Recorder();
		StateDeltaThread2 link = r.connect(HOST, false);

		// FW08AA01.fw is stored but has no message here.
		assertEquals(List.of("writing index.htm", "writing empty.cfg"), upgrade(r, link));
		assertArrayEquals(page, Files.readAllBytes(new File(nrcFolder, "index.htm").toPath()));
		assertEquals(0, new File(nrcFolder, "empty.cfg").length());
		assertArrayEquals(firmware, Files.readAllBytes(new File(nrcFolder, "FW08AA01.fw").toPath()));

		// One changed byte makes index.htm differ, while empty.cfg is unchanged and is not written
		// again.
		page[10] = 'x';
		writeZip();
		assertEquals(List.of("rewriting index.htm"), upgrade(r, link));
		assertArrayEquals(page, Files.readAllBytes(new File(nrcFolder, "index.htm").toPath()));
		Recorder.logout(link);
	}

	@Test
	void aFileTheNRCCannotStoreEndsTheFilesButNotTheFirmware() throws Exception {
		writeZip();
		new File(nrcFolder, "index.htm").mkdir(); // the NRC fails to write over a folder
		Recorder r = new Recorder();
		StateDeltaThread2 link = r.connect(HOST, false);
		// After the error, empty.cfg is not attempted, yet the firmware is still stored.
		assertEquals(List.of("writing index.htm", "ERROR writing index.htm"), upgrade(r, link));
		assertArrayEquals(firmware, Files.readAllBytes(new File(nrcFolder, "FW08AA01.fw").toPath()));
		Recorder.logout(link);
	}

	@Test
	void deleteSetupRemovesRoomSetup() throws Exception {
		writeZip();
		// The setup file exists before the login with deleteSetup set to true.
		Files.write(new File(nrcFolder, "NRC_CFG.ZIP").toPath(), new byte[] {1, 2, 3});
		Recorder r = new Recorder();
		StateDeltaThread2 link = r.connect(HOST, true);
		upgrade(r, link);
		assertFalse(new File(nrcFolder, "NRC_CFG.ZIP").exists());
		Recorder.logout(link);
	}
}
