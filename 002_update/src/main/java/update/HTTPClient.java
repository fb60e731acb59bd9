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
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPClient
{
	private Socket fhttpSocket = null;
	private BufferedOutputStream fwriter = null;
	private BufferedInputStream freader = null;

    public static final int httpGET = 1;
    public static final int httpPUT = 2;
    public static final int httpDELETE = 3;
    public static final int httpHEAD = 4;

    public static final int httpRequestOK = 0;
    public static final int httpRequestGenFailure = -1;
    public static final int httpRequestTimout = -2;
    public static final int httpRequestBadAuth = -3;
	public static final int httpRequestNotFound = -9; 

    public final int httpTimoutRetries = 3;

    // lookup table for digest authentication header fields
    private static final String[][] kTagKeys =
    {
        { "realm=\"", "\"" },
        { "nonce=\"", "\"" },
        { "cnonce=\"", "\"" },
        { "nc=", "" },
        { "opaque=\"", "\"" },
        { "response=\"", "\"" },
        { "uri=\"", "\"" },
        { "qop=\"", "\"" },
        { "algorithm=", "" },
		{ "username=\"", "\"" }
    };
    private int fLastRespCode = 0;

    private static final int kRealmKey = 0,
    kNonceKey = 1,
    kCNonceKey = 2,
    kNCKey = 3,
    kResponseKey = 5,
    kURIKey = 6, 
    kQOPKey = 7, 
    kAlgoKey = 8,
	kUserName = 9;
	
    private static final String
    kDigestAuthTag = "WWW-Authenticate: Digest ",
    kContentLenTag = "Content-Length: ";

    public static final String kNrcCharacterEncoding = "ISO8859_1";

    private Random generator = new SecureRandom();
    private Pattern fContentLenPat = Pattern.compile("Content-Length: [0-9]*\r");
    private Pattern fKeepalivePat = Pattern.compile("Connection: Keep-Alive\r");

    private String
    fRespHeaders = "",
    fAddlHeaders = "";

    // return digest of input string as a hexadecimal string
    public String md5Hex(String instr)
    {
    	try
    	{
    		MessageDigest md = MessageDigest.getInstance("MD5");

    		try
    		{
    			md.reset();
    			md.update(instr.getBytes("8859_1"));

    			byte[] dig = md.digest();
    			StringBuffer hex = new StringBuffer();

    			for (int i=0; i < dig.length; i++)
    			{
    				if ((0xff & dig[i]) < 0x10)
    				{
    					hex.append("0");
    				}

    				hex.append(Integer.toHexString(0xFF & dig[i]));
    			}

    			return hex.toString();
    		}
    		catch (UnsupportedEncodingException e)
    		{
    		}
    	}
    	catch (NoSuchAlgorithmException e)
    	{
    	}

    	return "";
    }

    // return the Content-Length value of the last response headers, or -1 if absent
    public int hdrContentLen()
    {
    	Matcher match = fContentLenPat.matcher(fRespHeaders.toString());

    	if (match.find())
    	{
    		return Integer.parseInt(fRespHeaders.substring(match.start() + 
    			HTTPClient.kContentLenTag.length(), match.end() - 1));
    	}

    	return -1;
    }

	// return true if the server said "Keep-Alive" in the response headers
	public boolean serverSaysKeepAlive()
    {
    	Matcher match = fKeepalivePat.matcher(fRespHeaders.toString());

		return match.find();
	}

    public void addHeaders(String hdr)
    {
		fAddlHeaders = fAddlHeaders + hdr + "\r\n";
	}

    public int ReadHeaders(BufferedInputStream reader, BufferedOutputStream writer)
    {
		return processHeaders(reader, writer, "", "", "", "", "", "", false);
	}
	
    // do headers only.  Let the caller read data segment
    public int processHeaders(BufferedInputStream reader, BufferedOutputStream writer, 
    String uid, String password, String uri, String method, String host, String postData,
    boolean keepalive)
    {
    	int ch = 0, contentLen = 0;
    
		try 
		{
			String []hdrVals = new String[kTagKeys.length];

			hdrVals[kURIKey] = uri;
			hdrVals[kNCKey] = "00000001";
			hdrVals[kQOPKey] = "auth";
			hdrVals[kAlgoKey] = "MD5";
			hdrVals[kUserName] = uid;

			for (int pass = 0; pass < 2; ++pass)
			{
				StringBuffer outhdr = new StringBuffer();

				if (method.length() > 0)
				{
					outhdr.append(method + " " + uri + " HTTP/1.1\r\n");

					outhdr.append("User-Agent: Java(tm) 2 SDK, Standard Edition v1.5.0_10 Java/1.5.0_10\r\n");
					outhdr.append("Host: " + host + "\r\n");
					outhdr.append("Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n");

					if (keepalive)
					{
						outhdr.append("Connection: keep-alive\r\n");
					}

					outhdr.append("Content-type: application/x-www-form-urlencoded\r\n");

					if (postData.length() > 0)
					{
						outhdr.append("Content-Length: " + postData.length() + "\r\n");
					}

					outhdr.append(fAddlHeaders);

					if (pass == 1)
					{
						// flush input buffer...
						for (int i = 0; i < contentLen; )
						{
							if (reader.read() != -1)
							{
								++i;
							}
							else
							{
								break;
							}
						}

						outhdr.append("Authorization: Digest ");
						for (int i = 0; i < kTagKeys.length; ++i)
						{
							outhdr.append(kTagKeys[i][0] + hdrVals[i] + kTagKeys[i][1] + (i < kTagKeys.length - 1 ? ", " : ""));
						}
						outhdr.append("\r\n");
					}

					outhdr.append("\r\n");

					if (postData != null)
					{
						outhdr.append(postData);
					}

					for (int i = 0; i < outhdr.length(); ++i)
					{
						writer.write((int) outhdr.charAt(i));
					}
					writer.flush();
				}

				StringBuffer inhdr = new StringBuffer();
				while ((ch = reader.read()) != -1)
				{
					inhdr.append((char) ch);
					if (inhdr.toString().endsWith("\r\n\r\n"))
					{
						break;
					}
				}
				fRespHeaders = inhdr.toString();

				String[] respHdrs = fRespHeaders.split("\r\n");
				if (respHdrs.length < 1)
				{
					fLastRespCode  = httpRequestGenFailure;
					return fLastRespCode ;
				}

				String[] respline = respHdrs[0].split(" ");
				if (respline.length < 3)
				{
					fLastRespCode  = httpRequestTimout;
					return fLastRespCode ;
				}
				fLastRespCode  = Integer.parseInt(respline[1]);

				if (pass != 0 || fLastRespCode  != 401)
				{
					return fLastRespCode ;
				}

				for (int i = 1; i < respHdrs.length; ++i)
				{
					if (respHdrs[i].startsWith(kContentLenTag))
					{
						contentLen = Integer.parseInt(respHdrs[i].substring(kContentLenTag.length()));
					}
					else if (respHdrs[i].startsWith(kDigestAuthTag))
					{
						hdrVals[kCNonceKey] = Long.toHexString(generator.nextLong());

						String[] authTagParts = respHdrs[i].substring(kDigestAuthTag.length()).split(", ");
						for (int j = 0; j < authTagParts.length; ++j)
						{
							if (authTagParts[j].startsWith(kTagKeys[j][0]))
							{
								hdrVals[j] = authTagParts[j].substring(kTagKeys[j][0].length(), 
									authTagParts[j].length() - kTagKeys[j][1].length());
							}
						}

						String HA1 = md5Hex(uid + ":" + hdrVals[kRealmKey] + ":" + password);
						String HA2 = md5Hex(method + ":" + hdrVals[kURIKey]);
						String resp = md5Hex(HA1 + ":" + hdrVals[kNonceKey] + ":" + hdrVals[kNCKey]+ ":" + hdrVals[kCNonceKey] + 
							":" + hdrVals[kQOPKey] + ":" + HA2);

						hdrVals[kResponseKey] = resp;
					}
				}
			}
		} 
		catch (ConnectException ce)
		{
			System.out.println("processHeaders(): Connection Timed out.");
			fLastRespCode = httpRequestBadAuth;
		} 
		catch (SocketTimeoutException ste)
		{
			System.out.println("processHeaders(): Socket Timed out.");
			fLastRespCode = httpRequestBadAuth;
		} 
		catch (SocketException se)
		{
			if (se.toString().indexOf("socket closed") != -1)
			{
				System.out.println("processHeaders(): Socket closed.");
				fLastRespCode = httpRequestBadAuth;
			}
			else
			{
				fLastRespCode = httpRequestBadAuth;
				System.out.println("processHeaders(): SocketException caught: " + se.toString());
			}
		} 
		catch (Exception e)
		{
			fLastRespCode = httpRequestBadAuth;
			System.out.println("processHeaders(): Exception caught: " + e.toString());
		}
		finally
		{
			System.out.println("processHeaders(): return code=" + fLastRespCode);

			// clear extra headers
			fAddlHeaders = "";
		}
	
		return fLastRespCode ;
	}
	
	public String stringToHexadecimal(String candidate) 
	{
		if (candidate == null)
		{
			return candidate;
		}

		StringBuffer hexStringBuffer = new StringBuffer();

		for (int i = 0; i < candidate.length(); i++) 
		{
			String hexString = Integer.toHexString(candidate.charAt(i));

			if (hexString.length() < 2)
			{
				hexStringBuffer.append("0");
			}
			hexStringBuffer.append(hexString);
		}

		return hexStringBuffer.toString();
	}


    public synchronized int httpRequest(int rType, String credentials, StringBuffer sourceStr, String remoteFileName, 
		String nrcHostName, long ts, boolean keepalive, boolean closeAfter)
    {
		String reqMethod = "";

		int ch = 0,
		bodyLen = 0,
		contentLen = 0,
		retCode = httpRequestOK;

		if (!remoteFileName.startsWith("/"))
		{
			remoteFileName = "/" + remoteFileName;
		}

		try
		{
			if (fhttpSocket == null || !fhttpSocket.isConnected() || fhttpSocket.isClosed() || fhttpSocket.isInputShutdown())
			{
				fhttpSocket = new Socket(nrcHostName, 80);

				// low latency
				fhttpSocket.setTcpNoDelay(true);

				int httpSocketTimeout =  30000;
				fhttpSocket.setSoTimeout(httpSocketTimeout);

				freader = new BufferedInputStream(fhttpSocket.getInputStream());
				fwriter = new BufferedOutputStream(fhttpSocket.getOutputStream());

			}

			switch (rType) {
				case httpGET :
					reqMethod = "GET";
					break;

				case httpPUT :
					reqMethod = "PUT";
					break;

				case httpDELETE :
					reqMethod = "DELETE";
					break;

			   case httpHEAD:
				   reqMethod = "HEAD";
				   break;

			   default:
				   break;
			}

			if (rType == httpPUT)
			{
				addHeaders("Content-Length: " + sourceStr.length());
				addHeaders("Expect: 100-Continue");
			}

			if (ts > 0)
			{
				Date dt = new Date(ts);

				DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
				df.setTimeZone(TimeZone.getTimeZone("GMT"));

				addHeaders("If-Modified-Since: " + df.format(dt) + " GMT");
			}

			String uid = "", 
			pword = "";

			if (credentials != null)
			{
				String[] authParts = credentials.split(":");
				uid  = authParts[0];
				pword  = authParts[1];
			}
	
			int httpReplyCode = processHeaders(freader, fwriter, uid, pword, remoteFileName, reqMethod, nrcHostName, "", keepalive);

			if (httpReplyCode <= 0)
			{
				keepalive = false;
				if (httpReplyCode == httpRequestGenFailure)
				{
					throw new IOException("no hdr response.");
				}
				else if (httpReplyCode == httpRequestTimout)
				{
				   throw new IOException("bad hdr response.");
				}
				else
				{
				   throw new IOException("unknown response.");
				}
			}

			int i;
			switch (rType) {
				case httpGET:
				case httpHEAD:
					if (rType == httpGET)
					{
						contentLen = hdrContentLen();
						if (contentLen < 0)
						{
							System.err.println("HTTPCLientThread.httpRequest(): Content-Length header not specified.");
							retCode = httpRequestGenFailure;
							break;
						}

						while (bodyLen < contentLen && (ch = freader.read()) != -1)
						{
							sourceStr.append((char) ch);
							if (++bodyLen == contentLen)
							{
								break;
							}
						}

						if (bodyLen != contentLen)
						{
							System.err.println("HTTPCLientThread.httpRequest(): Content length mismatch.  Body length = " + bodyLen + 
								", content length = " + contentLen);
							retCode = httpRequestGenFailure;
							break;
						}
					}

					if (retCode == httpRequestOK)
					{
						if (httpReplyCode == 404)
						{
							retCode = httpRequestNotFound;
						}
						else if (httpReplyCode != 200)
						{
							System.err.println("HTTPCLientThread.httpRequest(): Received HTTP reply code = " + httpReplyCode);
							retCode =  httpRequestGenFailure;
						}
					}
					break;

				case httpPUT:
					if (httpReplyCode == 401)
					{
						retCode = httpRequestBadAuth;
						break;
					}
					if (httpReplyCode != 100)
					{
						retCode = httpRequestGenFailure;
						break;
					}

					int sourceStrLen = (int) sourceStr.length();

					for (i = 0; i < sourceStrLen; ++i) 
					{
						fwriter.write((int) sourceStr.charAt(i));
						if ((i+1) % 512 == 0)
						{
							fwriter.flush();
						}
					}
					fwriter.flush();

					httpReplyCode = ReadHeaders(freader, fwriter);

					if (httpReplyCode != 204)
					{
						System.err.println("HTTPCLientThread.httpRequest(): put reply error = " + httpReplyCode);
						retCode = httpRequestGenFailure;
					}
					break;

				case httpDELETE :
					if (httpReplyCode == 401)
					{
						retCode = httpRequestBadAuth;
					}
					else if (httpReplyCode == 404)
					{
						retCode = httpRequestNotFound;
					}
					else if (httpReplyCode != 200)
					{
						retCode = httpRequestGenFailure;
					}
					break;

				default:
					break;
			}

			// do we keep the socket open?
			keepalive &= serverSaysKeepAlive();
		}
		catch (ConnectException e)
		{
			System.out.println("StateDeltaApplet.httpRequest(): Connection Timed out.");
			retCode = httpRequestTimout;
			keepalive = false;
		} 
		catch (SocketTimeoutException e)
		{
			System.out.println("StateDeltaApplet.httpRequest(): Socket Timed out.");
			retCode = httpRequestTimout;
			keepalive = false;
		} 
		catch (Exception e)
		{
			System.out.println("StateDeltaApplet.httpRequest(): Exception caught: " + e.toString());
			retCode = httpRequestGenFailure;
			keepalive = false;

		}
		finally
		{
			if (fhttpSocket != null && fhttpSocket.isConnected() && !fhttpSocket.isClosed() && (!keepalive || closeAfter) )
			{
				try
				{
					fhttpSocket.close();
				}
				catch (IOException ie)
				{
					System.out.println("IOException caught closing socket: " + ie.toString());
				}
			}
		}
	
		return retCode;
	}

}
