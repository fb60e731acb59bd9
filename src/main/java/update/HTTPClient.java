package update;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPClient {
	 
	private Socket fhttpSocket=null;
	private BufferedOutputStream fwriter=null;
	private BufferedInputStream freader=null;
	
	
	// Request types
	public final static int httpGET = 1;
	public final static int httpPUT = 2;
	public final static int httpDELETE = 3;
	public final static int httpHEAD = 4;
	
//	 http reply code
	public final static int httpRequestOK = 0;
	public final static int httpRequestGenFailure = -1;
	public final static int httpRequestTimout = -2;
	public final static int httpRequestBadAuth = -3;
	public final static int httpRequestNotFound = -9;

	public final int httpTimoutRetries = 3;

	private final static String kTagKeys[][] = {{"realm=\"", "\""},
		{"nonce=\"", "\""},
		{"cnonce=\"", "\""},
		{"nc=", ""},
		{"opaque=\"", "\""},
		{"response=\"", "\""},
		{"uri=\"", "\""},
		{"qop=\"", "\""},
		{"algorithm=", ""},
		{"username=\"", "\""}};

	private int fLastRespCode=0;
	private static final int kRealmKey = 0;
	private static final int kNonceKey = 1;
	private static final int kCNonceKey = 2;
	private static final int kNCKey = 3;
	private static final int kOpaqueKey = 4;
	private static final int kResponseKey = 5;
	private static final int kURIKey = 6;
	private static final int kQOPKey = 7;
	private static final int kAlgoKey = 8;
	private static final int kUserNameKey = 9;
	
	private static final String kDigestAuthTag = "WWW-Authenticate: Digest ";
	private static final String kContentLenTag = "Content-Length: ";
	
	public static final String kNrcCharacterEncoding  = "ISO8859_1";
	
	private Random generator = new SecureRandom();
	

	private Pattern fContentLenPat = Pattern.compile( "Content-Length: [0-9]*\r");
	private Pattern fKeepalivePat = Pattern.compile( "Connection: Keep-Alive\r" );
	
	private String fRespHeaders = "";
	private String fAddlHeaders = "";
	public String md5Hex(String instr)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			try {
				md.reset();
				md.update(instr.getBytes("8859_1"));
	            byte[] dig = md.digest();
	            StringBuffer hex = new StringBuffer();
	            for (int i = 0; i < dig.length; ++i)
	            {
	                if ((0xff & dig[i]) < 0x10)
	                	hex.append( "0" );
	                hex.append( Integer.toHexString(0xFF & dig[i]) );
	            }
	            return hex.toString();
	        }
	        catch (UnsupportedEncodingException e) {
	          return "";
	        }
		} catch (NoSuchAlgorithmException e) {
		}
		return "";	
	}

	public int hdrContentLen(){
		Matcher match = fContentLenPat.matcher(fRespHeaders);
		// The value starts after "Content-Length: " and the -1 drops the trailing \r. A match with
		// no digits makes parseInt throw; no match gives -1.
		return	match.find() ? Integer.parseInt(fRespHeaders.substring(match.start()+kContentLenTag.length(), match.end()-1)) : -1;
	}

	
	public boolean serverSaysKeepAlive(){
		// Case-sensitive, and the header must end in \r, so "keep-alive" in lower case is not
		// recognised.
		Matcher match = fKeepalivePat.matcher(fRespHeaders);
		return	match.find();
	}

	public void addHeaders( String hdr ){
		// The headers pile up until the next processHeaders call, whose finally block clears them
		// even when the call fails.
		fAddlHeaders += hdr+"\r\n";
	}
	
	public int ReadHeaders( BufferedInputStream reader, BufferedOutputStream writer){
		return processHeaders( reader, writer, "", "", "", "", "", "", false );
	}
	
	/**
	 * Sends the request, and if the first reply is 401 it builds a Digest response and sends the
	 * request once more. Returns the HTTP status on success or a negative code. With an empty
	 * method nothing is sent and only a reply is read.
	 */
	public int processHeaders(BufferedInputStream reader, 
			BufferedOutputStream writer, String uid, String password, String uri, String method, String host, 
			String postData, boolean keepalive) {
		
		StringBuffer outhdr,inhdr;
		int ch=0;	
		int contentLen=0;
		try {
			String [] hdrVals = new String[kTagKeys.length];
			hdrVals[kURIKey]=uri;
			hdrVals[kNCKey]="00000001";
			hdrVals[kQOPKey]="auth";
			hdrVals[kAlgoKey]="MD5";
			hdrVals[kUserNameKey]=uid;
			// At most two passes. Pass 0 is sent without credentials and pass 1 carries the
			// Authorization header built from the 401 challenge.
			for (int pass=0; pass<2; pass++){
				
				
				// Build and send out header
				outhdr=new StringBuffer();
				if (method.length()>0){
					outhdr.append( method+" "+uri+" HTTP/1.1\r\n");
					outhdr.append("User-Agent: Java(tm) 2 SDK, Standard Edition v1.5.0_10 Java/1.5.0_10\r\n");
					outhdr.append("Host: "+host+"\r\n");
					outhdr.append("Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n");
					if (keepalive)	outhdr.append("Connection: keep-alive\r\n");
					outhdr.append("Content-type: application/x-www-form-urlencoded\r\n");
					if (postData.length() > 0)
						outhdr.append("Content-Length: "+postData.length()+"\r\n");
					outhdr.append(fAddlHeaders);
					
			//		 If attempt to retry, drain the previous response body first.
					if (pass==1){
						int i=0;
						// The 401 body has to be drained, or its bytes would be read as the start
						// of the next reply on this reused socket. contentLen comes from the 401
						// headers, so if that header is absent nothing is drained; the drain stops
						// early if the server closes the stream.
						while (i<contentLen && reader.read() != -1)
							i++;
						outhdr.append("Authorization: Digest ");		
						// A field that the challenge did not give, such as opaque, is left out.
						// The user name comes last and is never null, so no comma trails.
						for (int tagIdx=0; tagIdx<kTagKeys.length; tagIdx++)
							if (hdrVals[tagIdx] != null)
								outhdr.append( kTagKeys[tagIdx][0]+hdrVals[tagIdx]+kTagKeys[tagIdx][1] + (tagIdx<kTagKeys.length-1 ? ", " : ""));
						outhdr.append("\r\n");		
					}
					outhdr.append( "\r\n" );
					if (postData !=null) outhdr.append( postData );
		
					for (int i=0; i<outhdr.length(); i++)  writer.write(outhdr.charAt(i));
					writer.flush();						
				}
				
				// read response
				inhdr = new StringBuffer();
	
				while ((ch = reader.read()) != -1)	{
					inhdr.append((char) ch);
					// Reads byte by byte until the blank line; the body stays in the stream for
					// the caller.
					if (inhdr.toString().endsWith("\r\n\r\n")) break;
				}
				fRespHeaders = inhdr.toString();
				String [] respHdrs = fRespHeaders.split("\r\n");
				if (respHdrs.length < 1){
					fLastRespCode =  httpRequestGenFailure;
					return fLastRespCode;
				}
				String [] respline = respHdrs[0].split(" ");
				// A status line with fewer than three words, which includes an empty read at end
				// of stream, is reported as httpRequestTimout.
				if (respline.length < 3){
					fLastRespCode =  httpRequestTimout;
					return fLastRespCode;
				}
				fLastRespCode = Integer.parseInt(respline[1]);
				// Only a first-pass 401 leads to a retry. A second 401 is returned as is.
				if ((pass > 0) || (fLastRespCode != 401)){
					
					break;  // return code other than 401 or second respons, just return it.
				}
				// Parse header
				for (int i=1; i<respHdrs.length; i++){
					if (respHdrs[i].startsWith(kContentLenTag))
						contentLen = Integer.parseInt(respHdrs[i].substring(kContentLenTag.length()));
						else if (respHdrs[i].startsWith(kDigestAuthTag)){
						hdrVals[kCNonceKey] = Long.toHexString(generator.nextLong());
						String [] authTagParts = respHdrs[i].substring(kDigestAuthTag.length()).split(", ");
						// Each challenge part is matched by name, in any order, against the fields
						// that a challenge gives and the reply echoes: realm, nonce and opaque.
						for (int j=0;j<authTagParts.length; j++)
							for (int key : new int[] {kRealmKey, kNonceKey, kOpaqueKey})
								if (  authTagParts[j].startsWith(kTagKeys[key][0] ))
									hdrVals[key] = authTagParts[j].substring(kTagKeys[key][0].length(), 
											authTagParts[j].length() - kTagKeys[key][1].length());

						//	compute response key
						String HA1 = this.md5Hex(uid+":"+hdrVals[kRealmKey]+":"+password);
						String HA2 = this.md5Hex(method+":"+hdrVals[kURIKey]);
						// With qop=auth the response is MD5(HA1:nonce:nc:cnonce:qop:HA2), and nc
						// is fixed at 00000001.
						String resp = this.md5Hex(HA1+":"+hdrVals[kNonceKey]+":"+hdrVals[kNCKey]+":"+hdrVals[kCNonceKey]+":"+hdrVals[kQOPKey]+":"+HA2);
						hdrVals[kResponseKey]=resp;
					}
				}
			}
			} // retry authentication
		
		 catch (ConnectException ce) {
				// Server doesn't want to talk to us.  No socket timeout yet.
				System.out.println( "processHeaders(): Connection Timed out." );
				// Every exception ends as httpRequestBadAuth here. httpRequest then treats any
				// negative code as a failure.
				fLastRespCode = httpRequestBadAuth;			
			} catch (SocketTimeoutException ste) {
				// Server doesn't want to talk to us.
				System.out.println( "processHeaders(): Socket Timed out." );
				fLastRespCode = httpRequestBadAuth;			
			} catch (SocketException se) {
				if (se.toString().indexOf("socket closed") !=-1){
					System.out.println( "processHeaders(): Socket closed." );
					fLastRespCode = httpRequestBadAuth;			
				}
				else{
					fLastRespCode = httpRequestBadAuth;			
					System.out.println( "processHeaders(): SocketException caught: "+se.toString() );
				}
			} catch (Exception e) {
				fLastRespCode = httpRequestBadAuth;			
				System.out.println( "processHeaders(): Exception caught: "+e.toString() );
			} finally {
				System.out.println( "processHeaders(): return code="+fLastRespCode);
				fAddlHeaders="";
			}
		
		return fLastRespCode;
	}

	public String stringToHexadecimal(String candidate){
		if (candidate == null)
			return candidate;
		
		StringBuffer hexStringBuffer = new StringBuffer();

		for (int i=0; i<candidate.length(); i++)
	    {
			String hexString = Integer.toHexString(candidate.charAt(i));
			// Each char becomes at least two hex digits, for example 'A' (65) gives "41" and '\n'
			// gives "0a". Chars above 0xFF give more digits, so the output does not split evenly.
			if (hexString.length() < 2)
				hexStringBuffer.append("0");
			hexStringBuffer.append(hexString);
	    }
		return hexStringBuffer.toString();
	    }

	// perform httprequest with authentication.
	synchronized public int httpRequest(int rType,					// request type
			String credentials,			// username:password
			StringBuffer sourceStr,		// source/request data
			String remoteFileName, 		// remote file name to read/write
			String nrcHostName,			// remote hostname
			long ts,					// time stamp used for lastmodified
			boolean keepalive,				// keepalive
			boolean closeAfter				// close socket when done
	) { 
		String reqMethod="";
		int bodyLen,contentLen,ch=0;
		String [] authParts;
		int retCode=0;
		
		if (!remoteFileName.startsWith("/"))  remoteFileName = "/"+remoteFileName;

		try {
			// The socket is reused across calls while it is still open and readable. Otherwise a
			// new one is opened to port 80 with a 30 s read timeout.
			if (fhttpSocket == null || !fhttpSocket.isConnected() || fhttpSocket.isClosed() ||fhttpSocket.isInputShutdown()){
				fhttpSocket = new Socket(nrcHostName, 80);
				fhttpSocket.setTcpNoDelay(true);
				fhttpSocket.setSoTimeout(30*1000);
				freader = new BufferedInputStream(fhttpSocket.getInputStream());
				fwriter = new BufferedOutputStream(fhttpSocket.getOutputStream());
			}
			switch( rType ){
			case httpGET: 	 reqMethod = "GET"; 	break;
			case httpPUT: 	 reqMethod = "PUT"; 	break;
			case httpDELETE: reqMethod = "DELETE";  break;
			case httpHEAD:   reqMethod = "HEAD";	break;
			}

			if ( rType==httpPUT ) {
				// With Expect: 100-Continue the server replies 100 before the body goes out, which
				// is why a PUT only goes on after a 100.
				addHeaders("Content-Length: "+sourceStr.length());
				addHeaders("Expect: 100-Continue");
			}
			if (ts>0){
				Date dt = new Date(ts);
				// Gives RFC 1123 style dates, for example "Tue, 02 Jan 2007 15:04:05 GMT", with
				// English day and month names whatever the default locale.
				DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));  // don't adjust for localtime just go with GMT
				addHeaders("If-Modified-Since: "+df.format(dt)+" GMT");
			}

			String uid="";
			String pword="";
			
			if (credentials != null){
				// The limit of 2 keeps any ':' in the password. Credentials with no ':' make
				// authParts[1] throw, and that becomes httpRequestGenFailure.
				authParts = credentials.split(":", 2);
				uid=authParts[0];
				pword=authParts[1];
			}
			
			int httpReplyCode = this.processHeaders(freader, fwriter, uid, pword,
					remoteFileName, reqMethod, nrcHostName, "", keepalive );
			
			if (httpReplyCode > 0) {
				switch( rType ){
				case httpGET: 
				case httpHEAD:
					if (rType==httpGET){
						bodyLen = 0; 
						contentLen = this.hdrContentLen();
						if (contentLen >= 0){
							// read body up to the content length; an empty body reads nothing
							while (bodyLen < contentLen && ((ch = freader.read()) != -1)){
								sourceStr.append((char)ch);
								if (++bodyLen == contentLen) break;
							}
							if (bodyLen != contentLen){
								System.err.println("HTTPCLientThread.httpRequest(): Content length mismatch.  Body length = "+bodyLen+", content length = "+contentLen);
								retCode = httpRequestGenFailure;			
							}
						}
						else{
							retCode = httpRequestGenFailure;
							System.err.println("HTTPCLientThread.httpRequest(): Content-Length header not specified.");
						}
					}
					// A body mismatch takes priority over the status code, and a HEAD is judged by
					// status alone.
					if (retCode==httpRequestOK){
						if (httpReplyCode == 404)
							// File not found on server.
							retCode = httpRequestNotFound;			
						else		if (httpReplyCode!= 200){
							System.err.println("HTTPCLientThread.httpRequest(): Received HTTP reply code = "+httpReplyCode);
							retCode = httpRequestGenFailure;
						}
					}
					break;
				case httpPUT:
					if (httpReplyCode == 401)
						// Server doesn't want to talk to us.
						retCode = httpRequestBadAuth;			
					else if (httpReplyCode != 100)
						retCode = httpRequestGenFailure;			
					else{
						// PUT file
						fhttpSocket.setSoTimeout(0);
						for (int i=0; i<sourceStr.length(); i++){
							fwriter.write(sourceStr.charAt(i));
							// Flushes every 512 chars. Each char is written as its low byte only.
							if ((i+1)%512 == 0) fwriter.flush();
						}
						fwriter.flush();
						httpReplyCode = ReadHeaders( freader, fwriter );
						// A PUT counts as a success only when the reply is 204.
						if (httpReplyCode!=204 ){
							System.err.println("HTTPCLientThread.httpRequest(): put reply error = "+httpReplyCode);
							retCode = httpRequestGenFailure;
						}
					}
					break;
				case httpDELETE: 
					if (httpReplyCode == 401)
						// Server doesn't want to talk to us.
						retCode = httpRequestBadAuth;			
					else if (httpReplyCode == 404)
						retCode = httpRequestNotFound;			
					else if (httpReplyCode != 200)
						retCode = httpRequestGenFailure;			
					break;
				}
				// The connection is kept only if both the caller and the server ask for
				// keep-alive.
				keepalive = keepalive && serverSaysKeepAlive();
			}
			else {
				keepalive = false;
				if (httpReplyCode == httpRequestGenFailure)
					throw new IOException( "no hdr response." );
				else if (httpReplyCode == httpRequestTimout)
					throw new IOException( "bad hdr response." );
				throw new IOException( "unknown response." );
			}
			} catch (ConnectException ce) {
				// Server doesn't want to talk to us.  No socket timeout yet.
				System.out.println( "StateDeltaApplet.httpRequest(): Connection Timed out." );
				retCode = httpRequestTimout;			
				keepalive = false;
			} catch (SocketTimeoutException ste) {
				// Server doesn't want to talk to us.
				System.out.println( "StateDeltaApplet.httpRequest(): Socket Timed out." );
				retCode = httpRequestTimout;			
				keepalive = false;
			} catch (Exception e) {
				System.out.println( "StateDeltaApplet.httpRequest(): Exception caught: "+e.toString() );
				retCode = httpRequestGenFailure;
				keepalive = false;
			} finally {
				// The socket is closed after any error, when keep-alive is off, or when closeAfter
				// is set, so the next call opens a new one.
				if (fhttpSocket != null && fhttpSocket.isConnected() && !fhttpSocket.isClosed() && (!keepalive || closeAfter)){
					try {
						fhttpSocket.close();
					} catch (IOException ie) {
						System.out.println( "IOException caught closing socket: " + ie.toString());
					}
				}
			}
		return retCode;
	}
 
}
