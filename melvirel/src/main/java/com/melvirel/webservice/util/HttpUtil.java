/*
 * Posts a SOAP envelope over HTTP and returns the response body as a string, unpacking gzip and
 * turning HTTP error statuses into exceptions with readable messages. sendRequest handles the
 * connection and the status mapping, and convertStreamToString reads both normal and error bodies
 * and undoes some entity escaping. Callers match on the exception messages built here, such as the
 * SOAP fault string, to decide whether to retry.
 */
package com.melvirel.webservice.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class HttpUtil {

	/**
	 * Private and not reassigned in this class, so gzip is always requested and the
	 * Content-Encoding check always runs.
	 */
	private static boolean isGzipEnabled = true;

	/**
	 * Posts the SOAP envelope to the given URL and returns the response body.
	 */
	public static String sendRequest(String soap_envelope, String melvirel_gateway_url) throws Exception{
		// The prefix check ignores case, so both http and https URLs pass; anything else fails
		// before a connection is opened.
		if(!melvirel_gateway_url.toLowerCase().startsWith("http")){
			throw new Exception(new StringBuilder("not supported protocol: \"").append(melvirel_gateway_url).append("\". ").toString());
		}
		HttpURLConnection urlConnection = null;
		try {
            URL url = new URL(melvirel_gateway_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // Asks the server to close the connection after each reply, so every call opens a new
            // one.
            urlConnection.setRequestProperty("Connection", "close");
            if(isGzipEnabled){
                urlConnection.setRequestProperty("Accept-Encoding","gzip, deflate");
            }
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // The envelope is sent as UTF-8 to match the charset declared in Content-Type.
            urlConnection.getOutputStream().write(soap_envelope.getBytes("UTF-8"));
            urlConnection.getOutputStream().flush();
            urlConnection.getOutputStream().close();
            InputStream in = urlConnection.getInputStream();
            if(isGzipEnabled){
                String encoding = urlConnection.getHeaderField("Content-Encoding");
                // Only a Content-Encoding containing "gzip" is wrapped in GZIPInputStream; any
                // other value, or a missing header, is read as plain text.
                if(encoding != null && encoding.contains("gzip")){
                    return convertStreamToString(new GZIPInputStream(in));
                }else{
                    return convertStreamToString(in);
                }
            }

            return convertStreamToString(in);
        } catch (Exception e) {
            // no connection was opened, so there is no status to inspect
            if (urlConnection == null)
                throw e;
            // getInputStream throws on error statuses, so the status is read here to choose a
            // message; 401, 400 and 404 get fixed messages and the server body is not read.
            int status_code = urlConnection.getResponseCode();
            if(status_code==401){
                throw new Exception("Authorization failed. Please check the credentials.");
            }
            if(status_code==400){
                throw new Exception("Request is invalid");
            }
            if(status_code==404){
                throw new Exception(new StringBuilder("The requested URL ").append(melvirel_gateway_url).append(" was not found on the target server.").toString());
            }

            // no error body to read: the original failure tells more
            if (urlConnection.getErrorStream() == null)
                throw e;
            // The error body is decoded the same way as a normal body.
            String response = "";
            if(isGzipEnabled){
                String encoding = urlConnection.getHeaderField("Content-Encoding");
                if(encoding != null && encoding.contains("gzip")){
                    response = convertStreamToString(new GZIPInputStream(urlConnection.getErrorStream()));
                }else{
                    response = convertStreamToString(urlConnection.getErrorStream());
                }
            }else{
                response = convertStreamToString(urlConnection.getErrorStream());
            }
            // Only a 500 is parsed as SOAP; a fault yields "SOAP Fault occurred: " plus the first
            // faultstring text, which is how a server fault text reaches the message checks in
            // WsClient.sendRequest.
            if(status_code==500){
                //response is valid SOAP format
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // no DOCTYPE, so no external entities in the server response
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document respDoc = builder.parse(new InputSource(new StringReader(response)));
                Element responseElement = respDoc.getDocumentElement();
                // The fault is found by its literal prefixed tag name "SOAP:Fault", since the
                // factory is not namespace-aware by default.
                if(responseElement.getElementsByTagName("SOAP:Fault").item(0)!=null){
                    String faultString = responseElement.getElementsByTagName("faultstring").item(0).getFirstChild().getNodeValue();
                    throw new Exception(new StringBuilder("SOAP Fault occurred: ").append(faultString).toString());
                //response holds no SOAP fault
                }else {
                    throw new Exception(new StringBuilder("Server internal error:\r\n").append(response).toString());
                }
            }else{
                // Any other status rethrows the original exception after the error body has been
                // read.
                throw e;
            }

        } finally {
                // Runs on every path, including the early rethrows.
                if(urlConnection!=null)	urlConnection.disconnect();

        }

	}


	/**
	 * Reads the stream line by line as UTF-8 and ends every line with "\n", so CRLF becomes LF and
	 * the result ends with a newline; both the stream and the reader are closed.
	 */
	public static String convertStreamToString(InputStream in) throws Exception {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        while ((line = bufferedReader.readLine()) != null) {
            buffer.append(line).append("\n");
        }
        in.close();
        bufferedReader.close();
        // Undoes &lt;, &gt; and &quot; but not &amp;, e.g. "a&lt;b&gt;" becomes "a<b>", so escaped
        // markup in a reply turns into tags that the indexOf searches in WsClient can find.
        return buffer.toString().replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"");
    }
}
