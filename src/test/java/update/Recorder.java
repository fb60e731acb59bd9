package update;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Logs in as the window does and keeps every status and progress event of the link. */
class Recorder implements ConnStatListener, UpgradeProgressListener {
	/**
	 * Events arrive on the link's thread while the test thread reads these lists.
	 */
	final List<Integer> statuses = new CopyOnWriteArrayList<>();
	final List<String> messages = new CopyOnWriteArrayList<>();
	volatile UpgradeProgressEvent last;

	public void connStatusUpdated(ConnStatEvent e) {
		statuses.add(e.getConnStatus());
	}

	public void progressUpdated(UpgradeProgressEvent e) {
		messages.add(e.getProgMsg());
		last = e;
	}

	StateDeltaThread2 login(String host, String user, String password, boolean deleteSetup) {
		// The link's credential is user:md5hex(password), not the plain password.
		StateDeltaThread2 link = new StateDeltaThread2(host, user + ":" + new HTTPClient().md5Hex(password), deleteSetup);
		link.addProgressListener(this);
		link.addConnStatusListener(this);
		link.start();
		return link;
	}

	/** Logs in as Admin / Admin and waits for the NRC's startup line. */
	StateDeltaThread2 connect(String host, boolean deleteSetup) throws InterruptedException {
		StateDeltaThread2 link = login(host, "Admin", "Admin", deleteSetup);
		await(() -> statuses.contains(ConnStatEvent.connGotVersion));
		return link;
	}

	/** Logout, as the window's button does, and waits for the link's thread to end. */
	static void logout(StateDeltaThread2 link) throws InterruptedException {
		link.closeConnection();
		link.join(5000);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// This polls every 50 ms for at most 400 rounds, about 20 s. It returns without failing,
		// so callers assert afterwards.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
	}
}
