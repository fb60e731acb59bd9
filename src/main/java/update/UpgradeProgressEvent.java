/*
 * Holds one progress report from a StateDeltaThread2: percent done, message, bus ID and error
 * flag. The dialog reads only the percent and the message.
 */
package update;

import java.util.EventObject;

public class UpgradeProgressEvent extends EventObject {
	
	private static final long serialVersionUID = -3065880887681892716L;
	private int fProgPct;
	private String fProgMsg;
	private int fBusID;
	private boolean fError;
    
	/**
	 * Package-private, so only classes in this package can create these events.
	 */
	UpgradeProgressEvent (StateDeltaThread2 source, int progPct, String progMsg, int busID, boolean error) {
        super(source);
		fProgPct = progPct;
		fProgMsg = progMsg;
		fBusID = busID;
		fError = error;
    }
	public int getProgPct () {
		return fProgPct;
	}
	public String getProgMsg () {
		return fProgMsg;
	}
	public int getBusID () {
		return fBusID;
	}
	public boolean getError () {
		return fError;
	}
}
