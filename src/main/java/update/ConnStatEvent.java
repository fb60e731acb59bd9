/*
 * Carries an integer connection status code from a StateDeltaThread2 source to listeners, and
 * turns that code into display text. The codes are the int constants 0 to 7 declared below, and
 * getConnStatusTxt maps each one to a short message.
 */
package update;

import java.util.EventObject;

public class ConnStatEvent extends EventObject {
	private static final long serialVersionUID = 5294423680331606097L;
	public static final int connStatConnected = 0;														// TCP connection up
	public static final int connStatBadAuth = 1;														// Bad auth
	public static final int connStatNoConnections = 2;													// All connections in use
	public static final int connStatDisconnected = 3;													// disconnected
	public static final int connStatCantFind = 4;														// Can't find host
	public static final int connStatBadHostName = 5;													// Can't resolve host
	public static final int connTimout = 6;																// connection lost
	public static final int connGotVersion = 7;															// got version
	
	private int fConnStatus;
	/**
	 * Package-private, so only code in the update package can create these events; the status code
	 * is stored without any range check.
	 */
	ConnStatEvent(StateDeltaThread2 source, int connStatus) {
		super(source);
		fConnStatus=connStatus;
	}
	
	public int getConnStatus(){
		return fConnStatus;
	}
	public String getConnStatusTxt() {
		switch (fConnStatus){
			// Both the connected and got-version codes read "Connected"; any code outside 0 to 7
			// falls to "Unknown".
			case connStatConnected: 
			case connGotVersion: 				return "Connected";		 
			case connStatBadAuth:				return "Bad UserID/Password";
			case connStatNoConnections:			return "No Available Connections";
			case connStatDisconnected:			return "Disconnected";
			case connStatCantFind:				return "Can't find host";
			case connStatBadHostName:			return "Can't resolve Host Name";
			case connTimout: 					return "Connection Lost";
			default:						return "Unknown";
		}
	}
}
