/*
 * Callback interface through which ConnStatEvent status changes are delivered.
 */
package update;

import java.util.EventListener;

public interface ConnStatListener extends EventListener {
	public void connStatusUpdated(ConnStatEvent e);
}
