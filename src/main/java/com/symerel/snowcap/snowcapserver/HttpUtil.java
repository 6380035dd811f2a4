/*
 * Downloads a URL with Apache HttpClient and streams the response body into a file, a caller's
 * output stream or an in-memory string, reporting progress through an HttpCallback. Each in-flight
 * HttpGet is kept in a static list guarded by mHttpgetLock, which lets cancelHttpGet abort
 * matching requests from another thread. The stream overload then turns that abort into an
 * HTTPGET_ABORT_EXCEPTION. Clients are built fresh per request, using a TLS socket factory over
 * the platform's default trust managers when the AVOID_SSL_ERROR setting is on. Checked exceptions
 * escape undeclared through sneakyThrow.
 */
package com.symerel.snowcap.snowcapserver;

import com.symerel.snowcap.AppConfig;
import com.symerel.snowcap.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpUtil {
	/**
	 * Returns the byte count narrowed to int, or 0 without touching the file when url or output is
	 * null. The file is opened in append mode, so bytes are added after any existing content; on
	 * any failure the file is closed, deleted and the exception rethrown.
	 */
	public static int httpGet(String url, File output, HttpCallback callback) throws IOException {
		int ret = 0;
		if (url == null || output == null) return ret;

		FileOutputStream fos = new FileOutputStream(output, true);
		try {
			ret = (int) httpGet(url, fos, callback);
		} catch (Exception e) {
			fos.close();
			output.delete();
			throw e;
		} finally {
			fos.close();
		}

		return ret;
	}

	/**
	 * Returns the bytes copied into os, or 0 when url or os is null.
	 */
	public static long httpGet(String url, OutputStream os, final HttpCallback callback) {
		try {
			boolean catchException = false;
			long downloadSize = 0;
			if (url == null || os == null) return downloadSize;
			// Each request is tracked on its own, so cancelHttpGet aborts only the requests of its url.
			HttpGet httpget = new HttpGet(url);

			try {
				HttpgetResponseHandler responseHandler = getHttpgetResponseHandler(os, callback);
				HttpClient httpclient = HttpUtil.getMyHttpClient();
				// The request is registered before execute so a concurrent cancelHttpGet can find
				// it, and removed in finally so the list holds only requests still running.
				synchronized (mHttpgetLock) {
					mHttpgets.add(httpget);
				}
				httpclient.execute(httpget, responseHandler);
				downloadSize = responseHandler.readLength;
				// Success requires the byte count to equal the declared length; an entity of
				// unknown length reports a negative length and so ends here as an exception with
				// an empty message. The caller reports the end to its callback.
				if (responseHandler.contentLength != responseHandler.readLength) {
					throw new Exception(httpget.isAborted() ? Constants.HTTPGET_ABORT_EXCEPTION : "");
				}
			} catch (Exception e) {
				catchException = true;
				// Any failure of an aborted request is reported as HTTPGET_ABORT_EXCEPTION in place
				// of the original exception.
				throw httpget.isAborted() ? new Exception(Constants.HTTPGET_ABORT_EXCEPTION) : e;
			} finally {
				synchronized (mHttpgetLock) {
					mHttpgets.remove(httpget);
					// Covers an abort that did not surface as an exception, for example a cancel
					// landing after execute already returned with the full length.
					if (httpget.isAborted() && !catchException)
						throw new Exception(Constants.HTTPGET_ABORT_EXCEPTION);
				}
			}

			return downloadSize;
		} catch (Throwable t) {
			// Lets checked exceptions such as the abort Exception leave a method that declares
			// none.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Buffers the whole body in memory; ByteArrayOutputStream.toString() decodes it with the
	 * platform default charset.
	 */
	public static String httpGet(String url, final HttpCallback callback) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			httpGet(url, baos, null);
			String response = baos.toString();
			baos.close();
			return response;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns at once; the abort runs on a new thread, so the caller never waits on mHttpgetLock.
	 * Matching is exact string equality with the request URI, and a null url does nothing.
	 */
	public static void cancelHttpGet(final String url) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (url != null) {
					synchronized (mHttpgetLock) {
						for (HttpGet httpget : mHttpgets) if (url.equals(httpget.getURI().toString())) httpget.abort();
					}
				}
			}
		});
		t.start();
	}

	static ArrayList<HttpGet> mHttpgets = new ArrayList<HttpGet>();
	static Object mHttpgetLock = new Object();
	/**
	 * The response handler and socket factory are inner classes needing an enclosing instance, so
	 * the static helpers create them through this one.
	 */
	private static HttpUtil mHttpUtil = new HttpUtil();

	private static HttpgetResponseHandler getHttpgetResponseHandler(OutputStream os, HttpCallback callback) {
		return mHttpUtil.createHttpgetResponseHandler(os, callback);
	}
	private HttpgetResponseHandler createHttpgetResponseHandler(OutputStream os, HttpCallback callback) {
		return new HttpgetResponseHandler(os, callback);
	}

	private static SSLSocketFactory getMySSLSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		return mHttpUtil.createMySSLSocketFactory(trustStore);
	}
	private SSLSocketFactory createMySSLSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		return new MySSLSocketFactory(trustStore);
	}

	/**
	 * Any non-empty value other than "0", such as "1", enables the custom TLS setup; any setup
	 * exception falls back to a default client.
	 */
	public static HttpClient getMyHttpClient() {
		String avoidSSLError = AppConfig.getAppConfig(AppConfig.AVOID_SSL_ERROR);
		DefaultHttpClient ret;
		if (avoidSSLError != null && avoidSSLError.length() > 0 && !avoidSSLError.equals("0")) {
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null creates an empty store; it only satisfies the superclass
				// constructor, since the overridden createSocket methods use sslContext instead.
				trustStore.load(null, null);

				SSLSocketFactory sf = getMySSLSocketFactory(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

				ret = new DefaultHttpClient(ccm, params);

			} catch (Exception e) {
				ret = new DefaultHttpClient();
			}
		} else {
			ret = new DefaultHttpClient();
		}
		return ret;
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The unchecked cast is erased, so the original throwable propagates unchanged; the
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) t;
	}

	/**
	 * Results are read from the public fields after execute; handleResponse itself returns null.
	 */
	class HttpgetResponseHandler implements ResponseHandler<String> {
		public OutputStream outputStream = null;
		public HttpCallback callback = null;
		public long readLength = 0;
		public long contentLength = 0;
		public String contentType = null;
		public String response = null;

		public HttpgetResponseHandler(OutputStream outputStream, HttpCallback callback) {
			this.outputStream = outputStream;
			this.callback = callback;
		}

		@Override
		public String handleResponse(HttpResponse hr) throws IOException {
			// The status line is fetched but not checked, so error bodies are copied like any
			// other.
			hr.getStatusLine();

			HttpEntity entity = hr.getEntity();
			contentLength = entity.getContentLength();
			// The header rendered as a string; the later indexOf matches "text" anywhere in it,
			// for example text/html.
			contentType = entity.getContentType().toString();

			response = null;

			StringBuffer sb = new StringBuffer();
			InputStream is = hr.getEntity().getContent();
			try {
				byte[] buf = new byte[1024 * 1024];    // 1MB
				int readSize;
				// read returns -1 at end of stream, which stops the loop.
				while ((readSize = is.read(buf)) > 0) {
					outputStream.write(buf, 0, readSize);
					readLength += readSize;
					// contentLength is -1 when the server gives no length, so progress then
					// reports a negative total.
					if (callback != null) callback.progress((int) readLength, (int) contentLength, callback.obj);

					if (contentType.indexOf("text") != -1) {
						sb.append(new String(buf, 0, readSize, "UTF-8"));
					}
				}
			} catch (Exception e) {
				// a failed read or write ends the transfer; the caller compares readLength with contentLength
			}
			// Set even after a failed read, holding whatever text was gathered.
			response = sb.toString();

			return null;
		}
	}

	// Checks server certificates against the platform's default trust store; only used when AVOID_SSL_ERROR is set.
	public class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * Initialised in the constructor; both createSocket overrides depend on it.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing null makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			TrustManager[] tms = tmf.getTrustManagers();
			sslContext.init(null, tms, null);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			// Layers TLS over an already connected socket, then checks the host with the verifier
			// set in getMyHttpClient; on failure the socket is closed before rethrowing so it is
			// not left open.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			try {
				getHostnameVerifier().verify(host, sslSocket);
			} catch (IOException e) {
				sslSocket.close();
				throw e;
			}
			return sslSocket;
		}
	}
}
