/*
 * Keeps one long-lived connection to the NRC host and runs that connection's message framing in
 * both directions. run() opens the socket, does the HTTP-style authentication handshake through
 * HTTPClient, starts a keep-alive sender thread, and then reads framed messages until the stream
 * ends or fails. Each read frame goes to processMessage, which turns firmware-progress replies
 * into UpgradeProgressEvents and startup log lines into version data and a ConnStatEvent. Callers
 * on other threads send key events and firmware blocks through the synchronized sendNRCMessage,
 * which writes the same frame layout the reader decodes. The reader thread sets fNRCFirmwareHalt
 * when the firmware upload must stop, and sending threads read it; closeConnection stops the
 * keep-alive thread before it tears the socket down.
 */
package update;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.swing.event.EventListenerList;

//
// StateDeltaThread: Class that handles the socket connection to the
// NRC that's responsible for listening for information about the state
// of the NRC and following said state as well as sending control
// information, things like key events, back to the NRC.
//

public class StateDeltaThread2 extends Thread {
   // Private data
   private final static String kWebviewURI = "/webview";
   /**
    * Passed to HTTPClient.processHeaders as the data of the initial POST to kWebviewURI.
    */
   private final static String kNrcPostDataMessage = "Key: data\r\n";

   /**
    * Sets the keep-alive period, and after the handshake also the read timeout. If the NRC sends
    * nothing for 15 s, read() throws SocketTimeoutException and run reports connTimout.
    */
   private final static int kKeepAliveSleepInterval = 15000;
   /**
    * Read timeout that applies only while the handshake headers are exchanged; it is replaced once
    * the server answers 202.
    */
   private final static int kInitConnectionTimeout = 5000;
   /**
    * Counted in keep-alive sends: at 20 sends of 15 s each, System.gc() is called about every 300
    * s.
    */
   private final static int kGarbageCollectionInterval = 20;

   private final static int kStateDeltaPort = 80;

   private HTTPClient fHTTPClient = new HTTPClient();
   private String fNRCHost = null;

   private String fCredentials = null;

   private BufferedOutputStream fWriter = null;
   private BufferedInputStream fReader = null;

   private Socket fStateDeltaSocket = null;

   private Thread fKeepAliveThreadSend = null;

   private char[] hexCh = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

   /**
    * Volatile because the reader thread sets it in parseFWUpgradeResponse while a sending thread
    * reads it in sendNRCFWBlock.
    */
   private volatile boolean fNRCFirmwareHalt = false;
   /**
    * Only the keep-alive thread touches this count.
    */
   private int fKeepAliveCount = 0;

   private EventListenerList fListenerList = new EventListenerList();

   // Filled in from the NRC startup log message.
   public String fNRCVersion = "";
   public String fNRCMacAndSerial = "";
   private boolean fDeleteSetup = false;

   /**
    * Only stores the settings; no network activity happens until the thread is started and run()
    * executes.
    */
   public StateDeltaThread2(String stateDeltaHost, String credentials, Boolean deleteSetup)
   {
      setName("StDeltaTh");
      fNRCHost = stateDeltaHost;
      fCredentials = credentials;
      fDeleteSetup = deleteSetup;
   }

   /**
    * Gives exactly two uppercase hex digits from the low byte of num, e.g. 10 -> "0A" and 0xEF ->
    * "EF". Higher bits are dropped.
    */
   private String hex2(int num) {
      return "" +
             hexCh[(num>>>4)&0x0F] +
             hexCh[num&0xF];
   }

   /**
    * Synchronized so that frames from the keep-alive thread and from caller threads never
    * interleave on the shared writer. fWriter exists only after run() has created the socket,
    * which is why the socket is checked first. Returns false instead of throwing, so callers can
    * chain sends with &&.
    */
   synchronized boolean sendNRCMessage(char groupcode, char classcode, String msg, String debugTxt)
   {
      if ((fStateDeltaSocket == null) || fStateDeltaSocket.isClosed()) {
         System.out.println("Socket to NRC not available.  Unable to send '" + debugTxt + "'.");
         return false;
      }

      try {
         // Frame layout: a 0 byte, the payload length low byte then high byte, the group char, the
         // class char, then the payload. Each char goes out as its low eight bits. For example,
         // "0Au" under 'K','b' becomes 0,3,0,'K','b','0','A','u'.
         fWriter.write((byte)0);  // Start-of-message marker
         fWriter.write(msg.length() & 0x0FF);
         fWriter.write(msg.length() >>> 8);
         fWriter.write(groupcode);
         fWriter.write(classcode);
         for (int i = 0; i < msg.length(); i++)
            fWriter.write(msg.charAt(i));

         // Flush right away, because the output is buffered and TCP_NODELAY is set, so each frame
         // leaves as soon as it is written.
         fWriter.flush();
      }

      catch(IOException ie) {
         System.out.println("IOException caught sending '" + debugTxt +
                            "' request to the NRC: " + ie.toString());
         return false;
      }

      return true;
   }

   /**
    * Checks its arguments before anything is sent; a rejected ID or state returns false and writes
    * nothing to the socket.
    */
   public boolean sendEvent(int evid, char keystate)
   {
      // Event ID must lie within the range 0-255
      if ((evid < 0) || (evid > 255)) {
         System.out.println("Invalid eventID '" + evid + "'.  Unable to set.");
         return false;
      }

      // Make sure key state is one of 'u', 'd' or 's'
      switch(keystate) {
         case 'u':
         case 'd':
         case 's':
            break;
         default:
            System.out.println("Invalid keystate '" + keystate + "'.  Unable to set.");
            return false;
      }

      // The payload is always three chars: two hex digits and the state, e.g. evid 5 pressed down
      // gives "05d".
      return sendNRCMessage('K', 'b', hex2(evid)+keystate, "Key Event");
   }

   /**
    * blockID -1 starts an upload and clears any earlier halt, 0 sends a low block, 1 sends a high
    * block, and any other ID returns false.
    */
   public boolean sendNRCFWBlock(int blockID, String blockTxt)
   {
      if (blockID == -1) {
         fNRCFirmwareHalt = false;
         return sendNRCMessage('N', 's', blockTxt, "NRC FW upgrade Start");
      }

      // Once the reader thread has seen an error status, every later block is refused until a new
      // start (-1) is sent.
      if (fNRCFirmwareHalt) {
         return false;
      }

      if (blockID == 0) {
         return sendNRCMessage('N', 'l', blockTxt, "NRC FW upgrade lowblock"); 
      } else if (blockID == 1) {
         return sendNRCMessage('N', 'h', blockTxt, "NRC FW upgrade highblock");
      }

      return false;
   }

   /**
    * Called from run's finally block and can also be called from other threads. The keep-alive
    * thread is interrupted and joined first, so it cannot write to a stream that is being closed.
    */
   public void closeConnection()
   {
      if ((fKeepAliveThreadSend != null) && fKeepAliveThreadSend.isAlive()) {
         fKeepAliveThreadSend.interrupt();
         try { fKeepAliveThreadSend.join(); } catch (InterruptedException ie) {
            System.out.println("InterruptedException caught waiting for keep-alive thread to die: " + ie.toString());
         }
      }

      System.out.println("Done listening for state delta information from the NRC.");

      // With no socket, or one that never connected or is already closed, there is nothing to
      // notify or close.
      if ((fStateDeltaSocket == null) ||
          !fStateDeltaSocket.isConnected() ||
          fStateDeltaSocket.isClosed())
         return;  // no usable socket to the NRC

      try {
         // The close notice is an empty-payload frame sent before the streams are closed; if the
         // send fails it only returns false, and closing still goes ahead.
         sendNRCMessage('A', 'c', "", "Close Connection"); // Signal removal from the NRC's queue

         if (fWriter != null) fWriter.close();
         if (fReader != null) fReader.close();

         fStateDeltaSocket.close();
      } catch (IOException ie) {
         System.out.println("IOException caught closing state delta socket: " + ie.toString());
      }
   }

   public void addProgressListener(UpgradeProgressListener listener)
   {
      fListenerList.add(UpgradeProgressListener.class, listener);
   }

   public void removeProgressListener(UpgradeProgressListener listener)
   {
      fListenerList.remove(UpgradeProgressListener.class, listener);
   }

   /**
    * Listeners run on the calling thread, which for firmware replies is the reader thread. The
    * listener array holds (class, listener) pairs, hence the step of 2 and the class check.
    */
   public void fireProgressEvent(int progPct, String msg, int busID, boolean err)
   {
      Object[] listeners = fListenerList.getListenerList();
      for (int i=0; i<listeners.length; i+=2)
         if (listeners[i] == UpgradeProgressListener.class)
            ((UpgradeProgressListener)listeners[i+1]).progressUpdated(new UpgradeProgressEvent(this, progPct, msg, busID, err));
   }

   public void addConnStatusListener(ConnStatListener listener)
   {
      fListenerList.add(ConnStatListener.class, listener);
   }

   public void removeConnStatusListener(ConnStatListener listener)
   {
      fListenerList.remove(ConnStatListener.class, listener);
   }

   /**
    * Synchronized on this, the same monitor sendNRCMessage uses, so a listener that blocks here
    * also holds up sends.
    */
   public synchronized void fireConnEvent(int connStatus)
   {
      Object[] listeners = fListenerList.getListenerList();
      for (int i=0; i<listeners.length; i+=2)
         if (listeners[i] == ConnStatListener.class)
            ((ConnStatListener)listeners[i+1]).connStatusUpdated(new ConnStatEvent(this, connStatus));
   }

   /**
    * Expects five chars: a two-digit hex bus ID, a two-digit hex percentage, then a status char.
    * For example "0A32+" gives bus 10, 50% and "Upgrading Firmware on NRC", and "0364+" gives 100%
    * and the success message. A non-hex digit throws NumberFormatException, which reaches run's
    * catch-all.
    */
   private void parseFWUpgradeResponse(String fwProgress)
   {
      int busID   = Integer.parseInt(fwProgress.substring(0,2), 16);
      int pct     = Integer.parseInt(fwProgress.substring(2,4), 16);
      char status = fwProgress.charAt(4);
      boolean err = false;
      String msg = "";

      switch (status) {
         case '+': if (pct < 100)
                      msg = "Upgrading Firmware";
                   else
                      msg = "Upgrade success. rebooting";
                   break;
         case '0': msg = "BOOTLOAD_BAD_CRC"; break;
         case 0x01: msg = "BOOTLOAD_BAD_CHECKSUM"; break;
         case 0x02: msg = "BOOTLOAD_BAD_BLOCK_NUMBER"; break;
         case 0x03: msg = "BOOTLOAD_PMOK_WRITE_FAILURE"; break;
         case 0x04: msg = "BOOTLOAD_BLOCK_WRITE_FAILURE"; break;
         case 0x05: msg = "BOOTLOAD_COMM_FAILURE"; break;
         case 0x06: msg = "BOOTLOAD_NO_REPLY_FROM_DEVICE"; break;
         case 'i': msg = "BOOTLOAD_BAD_BUSID"; break;
         case 'p': msg = "Upgrade already in progress"; break;
         case 'f': msg = "BOOTLOAD_BAD_FILE"; break;
         case 'c': msg = "NRC_STATUS_BLOCK_CRC"; break;
         case 'n': msg = "NRC_STATUS_RESP_BAD_BLOCKNUM"; break;
         case 'C': msg = "NRC_STATUS_RESP_BAD_FILE_CRC"; break;
         case 'r': msg = "NRC_STATUS_RESOURCE_ERR"; break;
         case 'F': msg = "NRC_STATUS_RESP_BAD_FILEOP"; break;
         case ' ': msg = "BOOTLOAD_FILE_READ_ERROR"; break;
         case 0x0f: msg = "BOOTLOAD_UNKNOWN_ERROR"; break;
         case 0x10: msg = "BOOTLOAD_NO_ACK"; break;
         default:  msg = "BOOTLOAD_UNKNOWN_RESPONSE"; break;
      }

      // Any status other than 0 or '+' halts the upgrade
      if ((status != 0) && (status != '+')) {
         // Setting the halt flag makes sendNRCFWBlock refuse the next blocks, and that ends the
         // upload loop in NRCFWUpgradeAction.
         fNRCFirmwareHalt = true;
         err = true;
      }

      // Every progress message gets this suffix, including the unknown-response text.
      msg += " on NRC";

      fireProgressEvent(pct, msg, busID, err);
   }

   /**
    * msgId is group*256 + class, so "WF" = 0x57*256 + 0x46 = 0x5746. Unlisted IDs are ignored, and
    * only the "WF" and "Av" cases check the length.
    */
   public void processMessage(int msgId, StringBuffer message)
   {
      switch (msgId) {
         case 0x5746:  // "WF" is the group/class code
            // Validate the length of the message
            if (message.length() != 5) {
               System.out.println("Invalid message length for bus firmware upgrade.  Received " + message.length() + " bytes.  Expected 5.");
               break;
            }

            // Parse message, update progress bar
            parseFWUpgradeResponse(message.toString());
            break;

         case 0x4176:  // "Av" is the group/class code
            // Validate the length of the message
            if (message.length() != 32) {
               System.out.println("Invalid message length for NRC Vitals.  Received " + message.length() + " bytes.  Expected 32.");
               break;
            }

            // Parse message
            System.out.println("NRCVitals: " + message.toString());
            break;

         case 0x416D:  // "Am" is the group/class code
            {
               String msg = message.toString();
               System.out.println("NRCLOG: " + msg);
               if(msg.startsWith("--NRC Startup")){
                  // The version text is taken from fixed positions 32 to 43 of the startup line
                  // and gets a leading "v".
                  fNRCVersion = "v" + msg.substring(32, 44);
                  int i;
                  if((i = msg.indexOf("--S/N:")) > 0 ){
                     // Copies 32 chars starting just past the leading "--" of the marker, so the
                     // stored text begins with "S/N:".
                     fNRCMacAndSerial = msg.substring(i+2, i+34);
                  }
                  //on initial boot of NRC, generate connstat event.
                  fireConnEvent(ConnStatEvent.connGotVersion);
               }
            }
            break;

         default:
            break;
      }
   }

   /**
    * The keep-alive thread stops when a send fails, when the socket is closed, or when
    * closeConnection interrupts it during a sleep.
    */
   private void startKeepaliveThread()
   {
      fKeepAliveThreadSend = new Thread() {
         public void run() {
            try {
               setName("StDeltaKAlive");
               // The first keep-alive goes out after 7.5 s, half the read timeout, and after that
               // one goes out every 15 s.
               Thread.sleep(kKeepAliveSleepInterval/2);
               while(fStateDeltaSocket.isConnected() && !fStateDeltaSocket.isClosed()) { // Sends a keep-alive message every <Keep Alive Interval> seconds
                  if (!sendNRCMessage('x', 'x', "", "Keep Alive")) break;
                  Thread.sleep(kKeepAliveSleepInterval);
                  if (++fKeepAliveCount >= kGarbageCollectionInterval) {
                     fKeepAliveCount = 0;
                     System.gc(); // Call the garbage collector.  Just a thought...
                  }
               } // while still connected
            } // try block

            catch(InterruptedException ie) {
               System.out.println("Keep-alive thread interrupted.");
            }

            catch(Exception e) {
               System.out.println("Exception caught in keep-alive thread: " + e.toString());
            }
         } // run method
      }; // keep-alive send creation

      fKeepAliveThreadSend.start();
   }

   /**
    * Consumes the caller's buffer, which is empty after a full upload. Each pass sends chars 0–255
    * as the low block and 256–515 as the high block, then deletes those 516 chars. && stops at the
    * first failed send, including a refusal caused by a halt the reader thread set in the
    * meantime.
    */
   public boolean NRCFWUpgradeAction(StringBuffer fwFile, String fileName)
   {
      boolean actionGood = sendNRCFWBlock(-1, fileName);

      while ((fwFile.length() > 0) && actionGood) {
         actionGood = sendNRCFWBlock(0, fwFile.substring(0,256)) &&        // Send the low 256 bytes
                      sendNRCFWBlock(1, fwFile.substring(256, 516));        // Send the high block
         fwFile.delete(0,516);
      }
      if(actionGood){
         // Sent only when every block was accepted; its result does not change the return value.
         sendEvent(0xEF, 's');
      }
      return(actionGood);
   }

   /**
    * Hands the work to a separate NRCUpdateTh thread and returns right away.
    */
   public void nrcUpdate(String zipFile)
   {
      NRCUpdateTh updateThread = new NRCUpdateTh(this, fCredentials, fNRCHost, zipFile, fDeleteSetup);
      updateThread.start();
   }

   /**
    * Any exit from the method, whether a rejected handshake, end of stream or an exception,
    * reaches the finally block. That block closes the connection unless the socket was found
    * already closed.
    */
   public void run()
   {
      boolean socketClosed = false;

      try {
         int ch = 0, msgOffset = 0, msgLength = 0, msgGroup = 0, msgClass = 0;
         boolean inMessage = false;
         StringBuffer msgBuffer = new StringBuffer();

         fStateDeltaSocket = new Socket(fNRCHost, kStateDeltaPort);
         fStateDeltaSocket.setTcpNoDelay(true); // Disable Nagle's algorithm
         // The short timeout covers only the handshake; an unanswered handshake ends as
         // SocketTimeoutException.
         fStateDeltaSocket.setSoTimeout(kInitConnectionTimeout);
         fReader = new BufferedInputStream(fStateDeltaSocket.getInputStream());
         fWriter = new BufferedOutputStream(fStateDeltaSocket.getOutputStream());

         System.out.println("Initializing connection to the NRC");
         // Credentials are in "user:password" form; the first two fields are used as user and
         // password.
         String authStr[] = fCredentials.split(":");

         switch(fHTTPClient.processHeaders(fReader, fWriter, authStr[0], authStr[1], kWebviewURI, "POST", fNRCHost, kNrcPostDataMessage, true)) {
            case 401: fireConnEvent(ConnStatEvent.connStatBadAuth); System.out.println("StateDeltaThread.run(): Webview authentication failed in NRC."); return; // 401 = Unauthorized.
            case 593: fireConnEvent(ConnStatEvent.connStatNoConnections); System.out.println("StateDeltaThread.run(): Webview connections exhausted in NRC."); return; // Max connections exhausted in NRC.
            case 202: startKeepaliveThread(); // Accepted.  That's the expected response.  Move on...
                      fireConnEvent(ConnStatEvent.connStatConnected);
                      msgBuffer.delete(0, msgBuffer.length());
                      msgOffset = 0;
                      // The timeout is raised to the keep-alive period only after the keep-alive
                      // thread has started, so normal traffic keeps reads from timing out.
                      fStateDeltaSocket.setSoTimeout(kKeepAliveSleepInterval);
                      break;
            case HTTPClient.httpRequestGenFailure: throw new IOException("Webview connections no hdr response."); // No header response.
            case HTTPClient.httpRequestTimout: throw new IOException("Webview connections bad hdr response."); // Bad header response.
            // A return here still runs finally, so the socket is closed after an answer that is
            // not 202.
            default: return; // Any other response: give up on the connection.
         }

         // If we get this far, then we know we're connected and they accept us.
         // Now we listen for any up-comming data.
         while (((ch = fReader.read()) != -1) &&
                !((fStateDeltaSocket != null) && !fStateDeltaSocket.isConnected()) &&
                !((fStateDeltaSocket != null) && fStateDeltaSocket.isClosed())) {
            // Check for start of a message
            if ((ch == 0x00) && !inMessage) {
               // A 0 byte starts a frame only when no frame is open; inside a frame a 0 byte is
               // taken as payload.
               msgOffset = msgLength = msgGroup = msgClass = 0;
               msgBuffer.delete(0, msgBuffer.length());
               inMessage = true;
            }

            else if (inMessage) {
               // msgOffset counts bytes after the start marker: 1 and 2 are the length, 3 the
               // group, 4 the class, and 5 onward the payload.
               switch (++msgOffset) {
                  case 0x01: // waiting for first byte of message length
                     msgLength = ch;
                     break;

                  case 0x02: // waiting for second byte of message length
                     // Little-endian: bytes 0x05,0x01 give 5 + 256 = 261.
                     msgLength += (ch*256);
                     break;

                  case 0x03: // waiting for the group code
                     msgGroup = ch;
                     break;

                  case 0x04: // waiting for the class code
                     msgClass = ch;
                     // A frame with zero length, such as an empty notice, ends after its header
                     // and is never passed to processMessage.
                     if (msgLength == 0) inMessage = false;
                     break;

                  default: // any other byte in the message is treated here
                     msgBuffer.append((char)ch);
                     // The same buffer is handed on and then cleared when the next frame starts,
                     // so processMessage must not keep a reference to it.
                     if (msgBuffer.length() == msgLength) {
                        processMessage(msgGroup*256 + msgClass, msgBuffer);
                        inMessage = false;
                     }
                     break;
               }
            }
         }
      }
      catch(ConnectException ce) {
         fireConnEvent(ConnStatEvent.connStatCantFind);
         System.out.println("StateDeltaThread.run(): Connection Timed out.");
      }

      catch(SocketTimeoutException ste) {
         fireConnEvent(ConnStatEvent.connTimout);
         System.out.println("StateDeltaThread.run(): Socket Timed out.");
      }

      catch(SocketException se) {
         // Closing the socket from another thread, for instance through closeConnection, makes the
         // blocked read fail with a "socket closed" message. That case is reported as a disconnect
         // and skips a second close.
         if (se.toString().toLowerCase().indexOf("socket closed") != -1) {
            System.out.println("StateDeltaThread.run(): Socket closed.");
            fireConnEvent(ConnStatEvent.connStatDisconnected);
            socketClosed = true;
         }
         else {
            fireConnEvent(ConnStatEvent.connTimout);
            System.out.println("StateDeltaThread.run(): SocketException caught: " + se.toString());
         }
      }

      catch(Exception e) {
         fireConnEvent(ConnStatEvent.connStatDisconnected);
         System.out.println("StateDeltaThread.run(): Exception caught: " + e.toString());
      }

      finally {
         // Runs for early returns as well as for exceptions.
         if (!socketClosed) closeConnection();
      }
   } // run method
}
