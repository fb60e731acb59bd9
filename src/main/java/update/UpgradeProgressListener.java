/*
 * Callback added to a StateDeltaThread2 with addProgressListener to receive its progress events.
 */
package update;

import java.util.EventListener;

public interface UpgradeProgressListener extends EventListener {

    public void progressUpdated (UpgradeProgressEvent e);

}
