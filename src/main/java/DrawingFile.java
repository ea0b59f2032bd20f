import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
  *	handle the one output stream which can be either a file or as http form submit data.
  *	also handles the reading of multiple files, but only one can be open for input at a time
  *
  * Currently only handles text data.
*/

class DrawingFile {

	/**
	 * Owning applet; supplies the debug flag, the frame for error dialogs and whether dialogs may
	 * be shown.
	 */
	gdraw applet;

	/**
	 * Exactly one of urlstring, urlbase or protocol is set by a constructor; getURL and
	 * isLocalFile pick the form by testing them in that order.
	 */
	URL urlbase = null;		// set all to null because different constructors
	String protocol = null;	// fill in different ones of these fields
	String host = null;
	String fileName;
	String urlstring = null;
	URL url = null;
	URLConnection connection;
	OutputStream outStream;
	InputStream inStream;
	boolean outputGoing;	// are we currently writing?
	boolean temporaryFile = false;	// is this a temporary file?
	PrintWriter writer;
	BufferedReader reader;

	/**
	 * Multipart separator written between form parts; it must match the boundary sent in the
	 * Content-Type header and must not occur in the uploaded data.
	 */
	String boundary = "------------------------------314156704321893";	
	URLConnection conn;

	public DrawingFile(gdraw applet, String urlstring) {
		this.urlstring = urlstring;
		this.applet = applet;
	}

	public DrawingFile(gdraw applet, URL urlbase, String fileName) {
		this.urlbase = urlbase;
		this.fileName = fileName;
		this.applet = applet;
	}

	public DrawingFile(gdraw applet, String protocol, String host, String fileName) {
		this.protocol = protocol;
		this.host = host;
		this.applet = applet;
		this.fileName = fileName;
	}

	public BufferedReader getReader() {
		return reader;
	}

	public PrintWriter getWriter() {
		return writer;
	}

	public OutputStream getOutputStream() { 
		return outStream;
	}

	public boolean isTemporaryFile() {
		return temporaryFile;
	}

	public boolean outputIsGoing() {
		return outputGoing;
	}

	/** return a protocol, host, fullfile specification in a URL or throw a MalformedURL exception
	  * built from whichever fields the constructor filled in
	*/
	public URL getURL() throws MalformedURLException {
		// The URL is built once and cached, so later changes to the source fields have no effect
		// after the first call.
		if (url == null) {
			if (urlstring != null) {
if (applet.debug) System.out.println("input url: ["+urlstring+"]");
				url = new URL(urlstring);
			} else if (urlbase != null) {
				url = new URL(urlbase, fileName);
			} else {
				url = new URL(protocol, host, fileName);
			}
		}
		return url;
	}

	public boolean isLocalFile() {
		// Only the protocol/host/fileName form with protocol "file" and no host counts as local; a
		// "file" URL given as a string or base still goes through a URLConnection.
		return( (urlstring == null) && (urlbase == null) && (protocol != null) && (protocol.equals("file")) && (host == null) );
	}

	public File getFileObject() {
		if (isLocalFile() ) {
			return new File(fileName);
		}
		return null;
	}

	/** return a URL or file dependent on whether on local filesystem */
	public String toString() {
		if (isLocalFile()) {
			return fileName;
		} else {
			try {
				getURL();
				return url.toExternalForm();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if (urlstring != null) {
					return "Malformed URL: " + urlstring;
				} else if (urlbase != null) {
					return "Malformed URL: " + urlbase + "/" + fileName;
				} else {
					return "Malformed URL: " + protocol + "//" + host + fileName;
				}
			}
		}
	}

	/** open a connection for input using the given file or URL
	  * return success code
	 */
	public boolean openForInput() {
		try {
			if (isLocalFile()) {
				// Microsoft VM call that raises file I/O permission for this call; without it a
				// sandboxed applet gets a security exception opening the file.
				PolicyEngine.assertPermission(PermissionID.FILEIO);

				System.out.println("attempting to open file ["+fileName+"]");
				inStream = new FileInputStream(fileName);
			} else {
				getURL();
				connection = url.openConnection();
				inStream = connection.getInputStream();
			}
			// Decodes with the platform default charset; only text input is handled.
			reader = new BufferedReader(new InputStreamReader(inStream));
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			showMsg("Unable to open input " + this);
			return false;
		}
	}


	/** open for output
	  * @param append		if local output, try to append rather than overwrite
	  */
	public boolean openForOutput( boolean append) {
		// Cleared first so a failed open leaves the object marked as not writing.
		outputGoing = false;
		try {
			// this will throw a security exception if not allowed
			if (isLocalFile()) {
				PolicyEngine.assertPermission(PermissionID.FILEIO);

				outStream = new FileOutputStream(fileName, append);
				writer = new PrintWriter(new OutputStreamWriter(outStream));
			} else {
				getURL();
				if ( applet.debug ) System.out.println("opening url for output: [" + url.getProtocol() + "][" + 
					url.getHost() + "]" + url.getFile());
				if (!openHttpOutput())
					return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			showMsg("Unable to open output " + this);
			return false;
		}
		outputGoing = true;
		return true;
	}

	private void showMsg(String msg0) {
		showMsg(msg0, null);
	}

	private void showMsg(String msg0, String msg1) {
		Frame frame = applet.getFrame();
		ConfirmDialog dialog = new ConfirmDialog(frame, msg0, msg1, false);
		dialog.setLocation(50,50);
		if ( applet.appletIsGoing() ) {
			dialog.show();
		}
	}

	/**
	 * Starts a multipart/form-data POST and writes the fixed "event=Update" and "type=Applet"
	 * parts; callers add more parts with setOutputType and finish with closeHttpOutput.
	 */
	public boolean openHttpOutput() {
		try {
			if(applet.debug) System.out.println("open http: sending back update" + url + "Protocol " + url.getProtocol() );

			conn = url.openConnection();
if (applet.debug) System.out.println("conn " + conn + (conn instanceof HttpURLConnection));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches (false);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			outStream = conn.getOutputStream();
			// No charset is given here, so the body uses the platform default encoding.
			writer = new PrintWriter(outStream);

			writer.print("--");writer.print(boundary);writer.print("\r\n");
			writer.print("Content-Disposition: form-data; name=\"event\"\r\n\r\n");
			writer.print("Update\r\n");
			writer.print("--");writer.print(boundary);writer.print("\r\n");
			writer.print("Content-Disposition: form-data; name=\"type\"\r\n\r\n");
			writer.print("Applet\r\n");

		} catch (Exception e) {
			System.out.println("failed to open http connection");
			showMsg("Failed to open connection for uploading data");
			return false;
		}
		return true;
	}

	/**
	 * Writes the closing boundary, sends the request and returns the trimmed server reply, or null
	 * if nothing was open or the exchange failed.
	 */
	public String closeHttpOutput() {
		if (writer != null) {
if (applet.debug) System.out.println("closing http");
			// The trailing "--" after the boundary marks the end of the multipart body.
			writer.print("--"); writer.print(boundary); writer.print("--\r\n");
if (applet.debug) System.out.println("close conn a "+conn);
			InputStreamReader reader;
			char [] a;
			int count;
			try {
				writer.flush();
				// The body must be fully flushed and closed before getInputStream, which sends the
				// request and waits for the response.
				writer.close();writer = null;
				outStream.close();
if (applet.debug) System.out.println("close conn b "+conn);
				
				reader = new InputStreamReader(conn.getInputStream());
				a = new char[2000];
				// A single read of at most 2000 chars; a longer or fragmented reply is cut short.
				count = reader.read(a, 0, 2000);
				reader.close();
			} catch (Exception e) {
				System.out.println("Exception while closing http output");e.printStackTrace();
				writer = null;
				return null;
			}				
if(applet.debug) System.out.println("closed\n");

			// an empty response reads as -1
			if (count < 0) {
				count = 0;
			}

			String ret = new String(a, 0, count).trim();
if (applet.debug) System.out.println("done sending back update; result = ["+ret+"]");		
			return ret;

		} else {
			return null;
		}
	}


	/** calling the setOutputType is only appropriate if we are doing a post, not if we are writing a file */
	public void setOutputType(String type, String formfile, String contenttype) {
		if (isLocalFile()) {
			if (!(type.equals("append text") && formfile == null && contenttype == null))
System.out.println("unable to write this type of output ( " + type + ", " + formfile + ", " + contenttype + " to local file (" + fileName + ")");
			return;
		}
		writer.print("--"); writer.print(boundary); writer.print("\r\n");
		writer.print("Content-Disposition: form-data; name=\""+type+"\"");
		if (formfile != null) {
			writer.print(" filename= \""+formfile+"\"");
		}
		writer.print("\r\n");
		if ( contenttype != null ) {
			writer.print("Content-Type: " + contenttype + "\r\n");
		}
		writer.print("\r\n");
	}

	/** suspend the output and close, returning the result code.
	  * only actually does something if url data upload, not local file.
	*/
	public String suspendOutput() {
		if (isLocalFile()  ) {
			return null;
		} else {
			return closeHttpOutput();
		}
	}

	public void closeOutput() {
		if (isLocalFile()) {
			closeLocalFile();
		} else {
			closeHttpOutput();
		}
		outputGoing = false;
	}

	/**
	 * Closes the writer and then the stream separately, so a failure in one still lets the other
	 * be tried.
	 */
	private void closeLocalFile() {
		if (writer != null) {
			try {
				writer.close();			// hopes this closes underlying output, too
			} catch (Exception e) {
				System.out.println("Exception while closing output file - exception ignored");
				e.printStackTrace();
			}
			try {
				outStream.close();
			} catch (Exception e) {
System.out.println("Exception while closing output file -- exception ignored");
e.printStackTrace();
			}
		}
		writer = null;
	}

	public boolean isOpenForOutput() {
		if ( writer == null ) {
			return false;
		}
		return true;
	}

	public boolean isOpenForInput() {
		if ( reader == null ) {
			return false;
		}
		return true;
	}


	public void setTemporaryFile() {
		temporaryFile = true;
	}


/*********************  FILE READ	************************/

	public void closeInput() {
		if (reader != null) {
			try {
				reader.close();	
			} catch (Exception e) {
				System.out.println("Exception while closing input file reader- exception ignored");
				e.printStackTrace();
			}
		}
		reader = null;
		if ( inStream != null ) {
			try {
				inStream.close();
			} catch (Exception e) {
System.out.println("Exception while closing input file stream - exception ignored");
e.printStackTrace();
			}
		}
		inStream = null;

	}

}
