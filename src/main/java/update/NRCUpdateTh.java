/*
 * Runs on its own thread to copy the files of a zip archive to the host fNRCHost over HTTP, then
 * to start a firmware upgrade from the archive. If fDeleteSetup is set, NRC_CFG.ZIP is deleted
 * first. Pass 0 reads each regular entry, fetches the same name from the host, and uploads it only
 * when the host lacks it or its contents differ. Pass 1 hands any FW08*.fw entry to
 * fSTDelta.NRCFWUpgradeAction. Progress and errors are reported through
 * fSTDelta.fireProgressEvent. One StringBuffer holds the current entry's bytes and is cleared
 * between entries.
 */
package update;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Nothing runs until start() is called; the thread reads only the values given to the constructor.
 */
public class NRCUpdateTh extends Thread {

    /**
     * Shared by every DELETE, GET and PUT in run; it is used only from this thread.
     */
    private HTTPClient              fHTTPClient = new HTTPClient();
    private StateDeltaThread2       fSTDelta = null;
    /**
     * Sent with the DELETE and PUT requests; the GET requests pass null instead.
     */
    private String                  fCredentials = null;
    private String                  fNRCHost = null;
    private String                  fZipFile = null;
    private boolean                 fDeleteSetup = false;
    
    public NRCUpdateTh(StateDeltaThread2 stDelta, String credentials, String nrcHost, String zipFile,
            boolean deleteSetup) {
        
        super();
        this.fSTDelta = stDelta;
        this.fCredentials = credentials;
        this.fNRCHost = nrcHost;
        this.fZipFile = zipFile;
        this.fDeleteSetup = deleteSetup;
    }
    
    @Override
    public void run() {
        
        StringBuffer fileContents = new StringBuffer();
        ZipFile  zFile = null;
        Enumeration<? extends ZipEntry> e;
        int totalFiles = 0, curFile = 0;
       
        
        try {
            System.out.println("NrcUpdate Starting ...");

            zFile = new ZipFile(fZipFile);
            // The count includes directory entries, so it is the denominator for progress over all
            // entries of pass 0.
            totalFiles = zFile.size();
            System.out.println("NrcUpdate filecount = " + totalFiles);

            if (fDeleteSetup) {
                // The result of this request is not checked, so a failed delete does not stop the
                // copy.
                fHTTPClient.httpRequest(HTTPClient.httpDELETE, fCredentials, new StringBuffer(), "NRC_CFG.ZIP", fNRCHost,
                        0, true, false);
            }
            
            // Loop through twice: the first pass handles every file except the FW08*.fw
            // firmware file, the second pass handles only that file
            for (int pass = 0; pass < 2; pass++) {
                
                e = zFile.entries();
                // An entry that fails leaves the loop below by break before the buffer is
                // cleared, so each pass starts with an empty one.
                fileContents.delete(0, fileContents.length());
        
                // Loop thru every entry in the zip file
                while (e.hasMoreElements()) {
                    // Counts every entry, including directories and skipped ones, and keeps
                    // counting into pass 1.
                    curFile++;
                    ZipEntry zentry = e.nextElement();
                    String  filename = zentry.getName();
                    long    timestamp = zentry.getTime();
                    // On pass 1 everything is skipped by default, so only the firmware file gets
                    // through.
                    boolean ignore = (pass == 1);
                    if (filename.startsWith("FW08") && filename.endsWith(".fw")) {
                        // firmware file - copy only for pass 1
                        if (pass == 0)
                            ignore = true;
                        else
                            ignore = false;
                    }
                    // Directories are skipped on both passes, even one whose name matches the
                    // firmware pattern.
                    if (zentry.isDirectory())
                        ignore = true;
                    
                    // a regular file on pass 0, or the firmware file on pass 1
                    if (!ignore) {
                        InputStream in = null;
                        try {
                            // Read all of the bytes from that zip entry.
                            in = zFile.getInputStream(zentry);
                            int ch = 0;
                            // Each byte (0 to 255) becomes one char, so the buffer length equals
                            // the entry's byte count.
                            while ((ch=in.read()) != -1) {
                                fileContents.append((char)ch);
                            }
                        }
                        finally {
                            if (in != null) { 
                                try {
                                    in.close();
                                }
                                catch(IOException ie) {
                                    System.out.println("IOException caught closing zip file input stream: " +
                                        ie.toString());
                                }
                            }
                        }
                            
                        // Pass 0 entries are compared with the host copy and written if needed;
                        // pass 1 entries are firmware.
                        if (pass != 1) {
                            
                            // cap progress at 99% while copying the non-firmware files
                            int progPct = (curFile*100)/totalFiles;
                            if (progPct > 99)
                                progPct = 99;
                            
                        
                            // The false flag is used for this routine message, while every message
                            // that names an action or error below passes true.
                            fSTDelta.fireProgressEvent(progPct,
                                    "verifying " + filename, 0, false);
                            System.out.println("CHECKING " + filename);
                            // Read the file from the NRC to see if we even need to re-write it
                            StringBuffer nrcFileContents = new StringBuffer();
                            // Starting at a timeout makes the loop run at least once; a timeout is
                            // retried, up to httpTimoutRetries attempts in total.
                            int getr = HTTPClient.httpRequestTimout; 
                            for (int retries = 0; retries < fHTTPClient.httpTimoutRetries && 
                                    getr == HTTPClient.httpRequestTimout; retries++) {
                                // The GET fills nrcFileContents with the host's copy; the last
                                // argument-but-one tells whether more entries follow in this pass.
                                getr = fHTTPClient.httpRequest(HTTPClient.httpGET, null, nrcFileContents,
                                        filename, fNRCHost, 0, e.hasMoreElements(), false);
                            } 
                            if (getr == HTTPClient.httpRequestGenFailure) {
                                fSTDelta.fireProgressEvent(progPct,
                                        "ERROR reading "+ filename, 0, true);
                                // Each break leaves only this pass's entry loop, so pass 1 still
                                // runs after a failure on pass 0.
                                break;
                            }
                            else if (getr == HTTPClient.httpRequestBadAuth) {
                                fSTDelta.fireProgressEvent(progPct,
                                        "Auth failed reading " + filename, 0, true);
                                break;
                            }
                            else if (getr == HTTPClient.httpRequestTimout) {
                                fSTDelta.fireProgressEvent(progPct,
                                        "TIMEOUT reading " + filename, 0, true);
                                break;
                            }
                            else if ((getr == HTTPClient.httpRequestNotFound) || !(nrcFileContents.toString().contentEquals(fileContents))) {
                                fSTDelta.fireProgressEvent(progPct,
                                        (getr == HTTPClient.httpRequestNotFound ? "writing ": "rewriting ") + filename,
                                        0, true);
                                System.out.println("WRITING " + filename);
                                // Write the file up to the NRC (Create, or either we think
                                // the file exists)
                                int putr = HTTPClient.httpRequestTimout;
                                for (int retries = 0; retries < fHTTPClient.httpTimoutRetries &&
                                        putr == HTTPClient.httpRequestTimout ; retries++) {
                                    // The entry's zip timestamp goes with the upload together with
                                    // the credentials and the bytes just read.
                                    putr = fHTTPClient.httpRequest(HTTPClient.httpPUT,
                                        fCredentials, fileContents,
                                        filename, fNRCHost, timestamp, e.hasMoreElements(), false);
                                }
                                if (putr == HTTPClient.httpRequestBadAuth) {
                                    fSTDelta.fireProgressEvent(progPct,
                                            "Auth failed writing " + filename, 0, true);
                                    break;
                                }
                                else if (putr == HTTPClient.httpRequestGenFailure) {
                                    fSTDelta.fireProgressEvent(progPct,
                                            "ERROR writing " + filename, 0, true);
                                    break;
                                }
                                else if (putr == HTTPClient.httpRequestTimout) {
                                    fSTDelta.fireProgressEvent(progPct,
                                            "TIMEOUT writing " + filename, 0, true);
                                    break;
                                }
                            }
                        }
                        // Else, second pass: this is the firmware file
                        else {
                                
                            // Issue the firmware upgrade request to the NRC
                            // An empty firmware entry is skipped with no message.
                            if (fileContents.length() > 0) {
                                // All NRC FW files are supposed to be in chunks of 516!
                                if ((fileContents.length() % 516) != 0) {
                                    // A 5160-byte file is 10 chunks and goes ahead; a 5161-byte
                                    // file is only logged to the console, with no progress event.
                                    System.out.println("NRC firmware file not in chunks of 516 " +
                                        filename);
                                }
                                else {
                                    System.out.println("NRC Firmaware upgrade starting " +
                                            filename);
                                    // Receives the shared buffer itself, which is cleared right
                                    // after this call returns.
                                    fSTDelta.NRCFWUpgradeAction(fileContents, filename);
                                }
                            }
                        }
                            
                        // Without this clear the next entry's bytes would be appended after this
                        // one's, and both the comparison and the upload would be wrong.
                        fileContents.delete(0, fileContents.length());
                    }
                }
            }
        }
        catch(FileNotFoundException fnfe) {
            // Errors opening or reading the archive end the thread with a console message only; no
            // progress event tells fSTDelta.
            System.out.println("FirmwareUpgradeStart: FileNotFoundException caught opening " +
                    fZipFile + ": " +  fnfe.toString());
            return;
        }
        catch(IOException ie) {
            System.out.println("FirmwareUpgradeStart: IOException caught reading file: " +
                    ie.toString());
            // The finally block below still runs after this return.
            return;
        }
        finally {
            // The archive is closed on every path, also when reading an entry throws.
            if (zFile != null) {
                try {
                    zFile.close();
                }
                catch(IOException ie) {
                    System.out.println("IOException caught closing zip file: " + ie.toString());
                }
            }
        }
    }

}
