package com.melvirel.webservice.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class HttpUtil {
	private static boolean isGzipEnabled = true;

	/**
	 * Posts the SOAP envelope to the given URL and returns the response body.
	 */
	public static String sendRequest(String soap_envelope, String cordysurl)
			throws Exception {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(cordysurl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type",
					"text/xml; charset=UTF-8");
			if (isGzipEnabled)
				urlConnection.setRequestProperty("Accept-Encoding",
						"gzip, deflate");
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			// write raw request in output stream
			urlConnection.getOutputStream().write(
					soap_envelope.getBytes("UTF-8"));
			urlConnection.getOutputStream().flush();
			urlConnection.getOutputStream().close();
			InputStream in = urlConnection.getInputStream();
			
			// get Response stream
			if (isGzipEnabled
					&& urlConnection.getHeaderField("Content-Encoding") != null
					&& urlConnection.getHeaderField("Content-Encoding")
							.contains("gzip"))
				return convertStreamToString(new GZIPInputStream(in));
			else
				return convertStreamToString(in);
		} catch (Exception e) {
			// no connection was opened, so there is no status to inspect
			if (urlConnection == null)
				throw e;
			// get error code
			int status_code = urlConnection.getResponseCode();

			if (status_code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new Exception(
						"Authorization failed. Please check the credentials.");
			} else if (status_code == HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new Exception("Request is invalid");
			} else if (status_code == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("The requested URL " + cordysurl
						+ " was not found on this server.");
			} else {
				String response = "";
				if (isGzipEnabled
						&& urlConnection.getHeaderField("Content-Encoding") != null
						&& urlConnection.getHeaderField("Content-Encoding")
								.contains("gzip"))

					response = convertStreamToString(new GZIPInputStream(
							urlConnection.getErrorStream()));
				else
					response = convertStreamToString(urlConnection.getErrorStream());
				// throw SOAP fault message
				if (status_code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					Document respDoc = factory
							.newDocumentBuilder()
							.parse(new InputSource(new StringReader(response)));
					Element responseElement = respDoc.getDocumentElement();

					if (responseElement.getElementsByTagName("SOAP:Fault")
							.item(0) != null) {
						String faultString = responseElement
								.getElementsByTagName("faultstring").item(0)
								.getFirstChild().getNodeValue();

						throw new Exception(faultString);
					} else
						throw new Exception("Server internal error:\r\n"
								+ response);

				} else
					return response;
			}

		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	private static String convertStreamToString(InputStream in)
			throws Exception {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(in, "UTF-8"));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		while ((line = bufferedReader.readLine()) != null)
			buffer.append(line);
		in.close();
		bufferedReader.close();
		return buffer.toString().replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">").replaceAll("&quot;", "\"");
	}

}
