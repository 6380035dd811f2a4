/*
 * Sends files and text fields to a URL as a multipart/form-data POST and returns the response body
 * as a string. Callers build RequestData parts, either directly or through createRequestData, and
 * pass them to httpPost. httpPost writes the body twice with outputRequestBody: first into a
 * temporary file, only to measure its exact byte length, then into the connection in fixed-length
 * streaming mode. The second pass reports progress and checks for cancellation through an
 * HttpCallback. The reply is read by readResponseText and handed to the callback's finish, and
 * checked I/O and cancel exceptions escape httpPost undeclared through rethrowUnchecked.
 */
package com.symerel.snowcap.snowcapserver;

import android.content.Context;

import com.symerel.snowcap.AppConfig;
import com.symerel.snowcap.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FileUpload {

    /**
     * The connect timeout is 10 seconds; the read timeout of 2 minutes covers waiting for the
     * server's reply after a large upload.
     */
    private static final int CONNECTION_TIMEOUT_MSEC    = 10000;
    private static final int READ_TIMEOUT_MSEC          = 120000;
	
    /**
     * Thrown by outputRequestBody when the callback reports cancellation; httpPost lets it
     * propagate without declaring it.
     */
    public class CancelException extends Exception {
		
		private static final long serialVersionUID = 1L;
		
		public CancelException() {
		}
	}
	/**
	 * One multipart part: it is a file part when file is set, otherwise a text part; name becomes
	 * the form field name and contentType is written verbatim into the part's Content-Type header.
	 */
	public class RequestData {
		public String name;
		public String contentType;
		public File file;
		public String text;
		public RequestData() {
			name        = null;
			contentType = null;
			file        = null;
			text        = null;
		}
	}
	
	public static final int RESULT_ERROR              = -1;
	public static final int RESULT_SUCCESS            =  0;
	public static final int RESULT_TIMEOUT_ERROR      = -2;
	public static final int RESULT_NETWORK_ERROR      = -3;
	   
    private Context         mContext    = null;

    public FileUpload(Context context) {
    	super();
    	mContext = context;
    }

    /**
     * Writes each part as a boundary line, Content-Disposition, Content-Type, a blank line, the
     * content and CRLF, then the closing boundary. Both the measuring pass and the sending pass
     * call this with the same list, so its output must be byte-for-byte identical in both; the
     * only difference is the null callback in the first pass.
     */
    private void outputRequestBody(String boundary, OutputStream out, ArrayList requestData, HttpCallback callback) throws CancelException, IOException {
    	int i;
    	String name;
    	String contentType;
    	File file;
    	String text;
    	long length;
    	long total;
		InputStream inFile;
		byte[] buf = new byte[1024];
		long updateCount;
		
	    for (i = 0; i < requestData.size(); i++) {
	    	name        = ((RequestData) requestData.get(i)).name;
	    	contentType = ((RequestData) requestData.get(i)).contentType;
	    	file        = ((RequestData) requestData.get(i)).file;
	    	text        = ((RequestData) requestData.get(i)).text;
		    // A part whose file does not exist on disk and which has no text is skipped entirely,
		    // adding no bytes to the body.
		    if ((file != null && file.exists()) || text != null) {
	            out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
	            // When both file and text are set, the file takes precedence and the text is
	            // ignored.
	            if (file != null) {
	            	out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"").getBytes("UTF-8"));
	            	out.write(file.getName().getBytes("UTF-8"));
	            	out.write("\"\r\n".getBytes("UTF-8"));
	            } else if (text != null) {
	            	out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n").getBytes("UTF-8"));
	            }
	            out.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
	            if (file != null) {
	                inFile = new FileInputStream(file);
		            length = file.length();
		            total = 0;
		            updateCount = 0;
	                if (callback != null) {
		                // Progress starts at (0, length), then fires each time at least 4096 bytes
		                // have accumulated since the last report. With the 1024-byte buffer, a
		                // 10000-byte file reports 0, 4096, 8192 and then 10000 after the loop.
		                callback.progress(0, (int) length, callback);
	                }
	            	do {
	        	    	int nbytes = inFile.read(buf);
	        	    	if (nbytes > 0) {
	        	    	    out.write(buf, 0, nbytes);
			            	out.flush();
			            	total += nbytes;
			            	updateCount += nbytes;
			                if (callback != null) {
			                	if (updateCount >= 4096) {
						            updateCount = 0;
					                callback.progress((int) total, (int) length, callback);
			                	}
			                	// Cancellation is polled after every chunk written, so a cancel
			                	// aborts the body mid-file rather than between parts.
			                	if (callback.isCanceled()) {
			                		throw new CancelException();
			                	}
			                }
	        	    	}
	            	    // read returns -1 at end of file; a return of 0 simply loops to read
	            	    // again.
	            	    if (nbytes == -1) {
	            	    	break;
	            	    }
	            	} while (true);
	            	inFile.close();
	                if (callback != null) {
		                callback.progress((int) total, (int) length, callback);
	                }
	            } else if (text != null) {
	            	out.write(text.getBytes("UTF-8"));
	            } 
	            out.write("\r\n".getBytes("UTF-8"));
		    }
	    }
	    // The closing boundary is written without a trailing CRLF.
	    out.write(("--" + boundary + "--").getBytes("UTF-8"));
    }

    /**
     * Concatenates the response lines with their line breaks dropped, so a multi-line body comes
     * back as a single line; errors while closing the reader are ignored.
     */
    private String readResponseText(HttpURLConnection con) throws IOException   {
        BufferedReader  in  = null;
        try {
        	in = new BufferedReader(new InputStreamReader(con.getInputStream()));
	        String line;
	        StringBuffer response = new StringBuffer();
	        while ((line = in.readLine()) != null) {
	            response.append(line);
	        }
            return response.toString();
        } finally {
            if (in != null) {
	            try {
	            	in.close();
	            } catch (IOException e) {
	            }
            }
        }
    }

	/**
	 * Each createRequestData overload sets exactly one of file or text and leaves the other null,
	 * so the part is unambiguously a file or a text field.
	 */
	public RequestData createRequestData(File file, String name, String contentType) {
		RequestData data = new RequestData();
		data.name = name;
		data.contentType = contentType;
		data.file = file;
		data.text = null;
		return data;
	}
	
	public RequestData createRequestData(String text, String name, String contentType) {
		RequestData data = new RequestData();
		data.name = name;
		data.contentType = contentType;
		data.file = null;
		data.text = text;
		return data;
	}
    
	/**
	 * Convenience overload that posts a single file part.
	 */
	public String httpPost(File file, String name, String contentType, String urlString, HttpCallback callback) {
		
		ArrayList requestData = new ArrayList();
		RequestData data = new RequestData();
		data.name = name;
		data.contentType = contentType;
		data.file = file;
		requestData.add(data);
		
		return httpPost(requestData, urlString, callback);
	}

	public String httpPost(ArrayList requestData, String urlString, HttpCallback callback) {
		
        HttpURLConnection con = null;
        OutputStream outStream = null;
        String retString = null;
        FileOutputStream inOut = null;

        try {
            //avoid SSLError 
        	String avoidSslError = AppConfig.getAppConfig(AppConfig.AVOID_SSL_ERROR);
            if (avoidSslError != null && avoidSslError.length() > 0 && (avoidSslError.equals("0") == false)) {
            	onPreExecute();
            } 
        	
            // The boundary is derived from the current time, so it differs between requests.
            String boundary = "boundary_" + String.format("%d%d", System.currentTimeMillis(), (long) Math.random());
            
            // build http connection
            
            URL url  = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            
            // setup request

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
            con.setDoOutput(true);
            con.setConnectTimeout(CONNECTION_TIMEOUT_MSEC);
            con.setReadTimeout(READ_TIMEOUT_MSEC);
            
            // calculate content length
            
            File tmp = Constants.getAppSubDir(mContext, ".tmp");
            // The temporary file is deleted both before and after measuring, so a leftover file
            // from an earlier run cannot affect the measured length.
            File tmpFile = new File(tmp.getAbsolutePath() + "/" + "upload.tmp");
            tmpFile.delete();
            
            long contentLength = 0;
            try {
            	inOut = new FileOutputStream(tmpFile);
            	// Measuring pass: the whole body goes to disk with no callback, so no progress or
            	// cancel fires. The resulting file size is the exact length that fixed-length
            	// streaming mode requires.
            	outputRequestBody(boundary, inOut, requestData, null);
            	if (tmpFile.exists() == true) {
            		contentLength = tmpFile.length();
            	}
            	inOut.close();
            	
            } catch (Exception e) {
            } finally {
            	if (inOut != null) {
            		inOut.close();
            	}
            }
            tmpFile.delete();
            
			// Even an empty part list writes the closing boundary, so a zero length means the
			// measuring pass produced nothing. In that case no body is sent, but the response is
			// still read.
			if (contentLength > 0) {
				con.setFixedLengthStreamingMode((int) contentLength);
	            
	            // connect server
	            
	            con.connect();

	            // send request
	            
	            outStream = con.getOutputStream();
	            // Sending pass: the same parts are written again, now with the callback, so
	            // progress reports and cancellation apply.
	            outputRequestBody(boundary, outStream, requestData, callback);
	            outStream.flush();
	            outStream.close();
	            // Clearing the reference keeps the finally block from closing the stream a second
	            // time.
	            outStream = null;
			}

            // read response
            
            retString = readResponseText(con);
            if (callback != null) {
            	callback.finish(retString, callback);
            }
            
        } catch (CancelException e) {
        	// rethrowUnchecked always throws the original exception itself; this throw is never
        	// reached and only lets the method end without a return.
        	throw rethrowUnchecked(e);
        } catch (IOException e) {
        	throw rethrowUnchecked(e);
        } finally {
            if (outStream != null) {
            	try {
            		outStream.close();
            	} catch (Exception e) {
            	}
            }
        }

        return retString;
    }

    protected void onPreExecute() {
    	
    	HostnameVerifier hv = new HostnameVerifier() {
    		public boolean verify(String urlHostName, SSLSession session) {
    			return true;
    		}
    	};
    	 
    	HttpsURLConnection.setDefaultHostnameVerifier(hv);
    			
    	TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
    		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
    			return null;
    		}
    		public void checkClientTrusted(X509Certificate[] certs, String authType) {
    		}
    		public void checkServerTrusted(X509Certificate[] certs, String authType) {
    		}
    	}};
    			 
    	// Install the all-trusting trust manager
    	try {
    		SSLContext sc = SSLContext.getInstance("SSL");
    		sc.init(null, trustAllCerts, new java.security.SecureRandom());
    		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    	} catch (KeyManagementException e) {
    		throw rethrowUnchecked(e);
    	} catch (NoSuchAlgorithmException e) {
    		throw rethrowUnchecked(e);
    	}
    }

    // Rethrows a checked exception without declaring it in the caller's signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
