// Stand-in for the ksoap2 library's HttpTransportSE (no registry serves ksoap2): a small SOAP 1.1
// client that POSTs the envelope to the URL with the SOAPAction header and reads the answer.
// Called members only.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {

	private static final int TIMEOUT_MS = 20000;

	/**
	 * Ignored here, unlike ksoap2, where it keeps request and response dumps.
	 */
	public boolean debug;

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** Throws IOException when the server can't be reached or answers other than 2xx. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(request.length);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request);
			}
			int code = connection.getResponseCode();
			boolean ok = code >= 200 && code < 300;
			// The answer's body is read and dropped, unlike ksoap2, which parses it into the
			// envelope's bodyIn.
			try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
				if (in != null)
					in.readAllBytes();
			}
			if (!ok)
				throw new IOException("SOAP call failed, HTTP status " + code);
		} finally {
			connection.disconnect();
		}
	}
}
