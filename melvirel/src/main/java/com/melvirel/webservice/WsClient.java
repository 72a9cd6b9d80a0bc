/*
 * Logs a user and then an application on to the Melvirel gateway over SOAP, and afterwards posts
 * caller-supplied SOAP envelopes with the resulting SAML artifact attached. The constructor fixes
 * the call order. It validates the arguments, builds the gateway URL and resolves the LDAP root
 * through UserChecker. It then logs on as the user, which fills SamlHeader and SamlArtifact and
 * sets isLoggedon, builds the organization URL, and logs on as the application through
 * sendRequest. Later calls share the sendRequest path, which logs on again once when the artifact
 * has expired and retries after a pause on connection resets, both decided from the messages of
 * HttpUtil's exceptions.
 */
package com.melvirel.webservice;

import com.melvirel.config.ConfigUtil;
import com.melvirel.util.DnUtil;
import com.melvirel.util.StringUtil;
import com.melvirel.util.UcloudConstants;
import com.melvirel.webservice.util.HttpUtil;

import java.net.URLEncoder;

public class WsClient {

	/**
	 * Set by user_authenticate; sendRequest and sendRequestToSystem refuse to post until it is
	 * true.
	 */
	private boolean isLoggedon               = false;
	private String  SamlHeader               = "";
	private String  SamlArtifact             = "";
	/**
	 * Counts consecutive connection-reset retries in sendRequest, up to 120; any successful post
	 * sets it back to 0.
	 */
	private int     sendRequestCount         = 0;
	/**
	 * Guards artifact renewal in sendRequest: it is cleared before the re-logon, so a second
	 * "Unable to bind an artifact" in a row throws instead of logging on again without end; a
	 * successful post sets it back to true.
	 */
	private boolean isSamlArtValid           = true;
	private boolean isDebug                  = false;

	private String  app_id;
	private String  url;
	private String  User;
	private String  Pwd;
	private String  Org;
	private String	MelvirelGateWay;
	private String timeout;
	/**
	 * Base URL plus the gateway path from ConfigUtil; used for the user logon and for
	 * sendRequestToSystem.
	 */
	private String	melvirel_gateway_url;
	/**
	 * Gateway URL with organization and timeout query parameters; sendRequest appends
	 * "&SAMLart=..." to it, so it must exist before the first sendRequest call.
	 */
	private String  melvirel_gateway_url_org;

	private void init(String accountid, String pwd, String appid, String appPWD, String melvirel_url){
		this.url = melvirel_url;
		this.User = accountid;
		this.Pwd = pwd;
		this.app_id = appid;
		this.MelvirelGateWay = ConfigUtil.getMelvirelGateWay();
		this.timeout = ConfigUtil.getTimeOut();
		this.melvirel_gateway_url = new StringBuffer(url).append(MelvirelGateWay).toString();
	}
	public WsClient (String accountID, String accountName, String app_id, String app_pwd, String melvirel_url) throws Exception {
		if (!StringUtil.isValidString(accountID)) {
			throw new Exception("AccountID can not be null.");
		}
		if (!StringUtil.isValidString(accountName)) {
			throw new Exception("AccountName can not be null.");
		}
		if (!StringUtil.isValidString(app_id)) {
			throw new Exception("AppID can not be null.");
		}
		if (!StringUtil.isValidString(app_pwd)) {
			throw new Exception("AppPassword can not be null.");
		}
		if (!StringUtil.isValidString(melvirel_url)) {
			throw new Exception("melvirel_url can not be null.");
		}

		// The user password given to init comes from ConfigUtil.getPwd(); accountName is used only
		// by UserChecker below.
		init(accountID, ConfigUtil.getPwd(), app_id, app_pwd, melvirel_url);
        String ldaproot = UserChecker.checkUser(accountID, accountName, app_id, melvirel_gateway_url);
        // The organization DN puts the DN-escaped app id under the LDAP root from UserChecker,
        // e.g. app id "abc" and root "o=root" give "o=abc,o=root".
        this.Org = "o=" + DnUtil.escapeDnValue(app_id) + "," + ldaproot;
		this.user_authenticate(); /// First logon to Melvirel
		// Built after the user logon and before app_authenticate, because app_authenticate goes
		// through sendRequest, which needs both isLoggedon and this URL.
		this.melvirel_gateway_url_org = new StringBuffer(melvirel_gateway_url).append("?")
				.append("organization=").append(Org)
				.append("&timeout=").append(timeout).toString();
		this.app_authenticate(app_id, app_pwd); /// Second logon to Melvirel
	}

    /*
     * Logon Melvirel to get SAML artifact and SAML header
     */
    private void user_authenticate () throws Exception {
        // Both values are XML-escaped before being spliced into the envelope, so characters such
        // as & or < in a password keep the XML well formed.
        String user = escapeXml(this.User);
        String password = escapeXml(this.Pwd);
        String requestString = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username><wsse:Password>" + password + "</wsse:Password></wsse:UsernameToken></wsse:Security></SOAP:Header><SOAP:Body><Request xmlns=\"urn:oasis:names:tc:SAML:1.0:protocol\" MajorVersion=\"1\" MinorVersion=\"1\"><AuthenticationQuery><Subject xmlns=\"urn:oasis:names:tc:SAML:1.0:assertion\"><NameIdentifier>" + user + "</NameIdentifier></Subject></AuthenticationQuery></Request></SOAP:Body></SOAP:Envelope>";

        String passwordElement = "<wsse:Password>" + password + "</wsse:Password>";
        // the password is masked in the debug output
        if(this.isDebug)System.out.println(requestString.replace(passwordElement, "<wsse:Password>******</wsse:Password>"));
        String responseString = HttpUtil.sendRequest(requestString, melvirel_gateway_url);
        if(this.isDebug)System.out.println(responseString);

        // The only success test is whether "samlp:Response" appears anywhere in the reply; without
        // it the logon is reported as bad credentials.
        int iSavedAssertions = responseString.indexOf("samlp:Response");

        if (iSavedAssertions < 0) {
            throw new Exception("Invalid user and password");
        }
        int startPosition = responseString.indexOf("<Signature");
        int endPosition = responseString.indexOf("</samlp:Response>");
        // SamlHeader keeps the text from the first "<Signature" up to, but not including, the
        // closing samlp:Response tag; addSoapHeader places it inside wsse:Security.
        this.SamlHeader = responseString.substring(startPosition, endPosition);
        // The artifact is the text between the AssertionArtifact start tag, matched exactly
        // including its namespace declaration, and its end tag. Every later request reuses it, and
        // each new user_authenticate call replaces it.
        startPosition = responseString.indexOf("<samlp:AssertionArtifact xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\">") + "<samlp:AssertionArtifact xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\">".length();
        endPosition = responseString.indexOf("</samlp:AssertionArtifact>");
        this.SamlArtifact = responseString.substring(startPosition, endPosition);
        this.isLoggedon = true;
    }

	/*
	 * Logon Melvirel as an application
	 * Returns the content of the <return> element of the response
	 */
	private String app_authenticate(String app_id, String app_pwd) throws Exception {
		String AuthenticateAppReq = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><AuthenticateApp xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><APP_ID>&&&APP_ID&&&</APP_ID><APP_PWD>&&&APP_PWD&&&</APP_PWD></AuthenticateApp></SOAP:Body></SOAP:Envelope>";
		// The placeholder tokens are replaced with XML-escaped values. The request goes through
		// sendRequest, so it carries the organization and the SAML artifact.
		String req = AuthenticateAppReq.replace("&&&APP_ID&&&", escapeXml(app_id)).replace("&&&APP_PWD&&&", escapeXml(app_pwd));
		String response = this.sendRequest(req);
		// Returns the text between the first <return> and </return>; the constructor does not use
		// the value, so a successful post is what completes the application logon.
		int startPosition = response.indexOf("<return>") + "<return>".length();
		int endPosition = response.indexOf("</return>");
		return (response.substring(startPosition, endPosition));
	}

	/*
	 * Keep the session.
	 * Send request to user specific organization
	 */
	public String sendRequest(String request) throws Exception {
		// Every request needs an artifact, so calls made before user_authenticate has succeeded
		// are rejected.
		if (!this.isLoggedon){
			throw new Exception("Not Logon Melvirel Yet");
		}
		try {
			String addedRequest = request;
			if (isDebug) {
				System.out.println(addedRequest);
			}
			// The URL is the organization URL plus "&SAMLart=" and the URL-encoded artifact; it is
			// encoded on each call because a re-logon changes the artifact.
			String response = HttpUtil.sendRequest(addedRequest, melvirel_gateway_url_org + "&SAMLart=" + URLEncoder.encode(this.getSamlArtifact(), "UTF-8"));
			if (isDebug) {
				System.out.println(response);
			}
			this.isSamlArtValid = true;
			this.sendRequestCount = 0;
			return response;

		} catch (Exception e) {
			// Recovery depends on the message text from HttpUtil; String.valueOf turns a null
			// message into "null", so contains() does not throw.
			if (String.valueOf(e.getMessage()).contains("Unable to bind an artifact")) {
				if (isSamlArtValid) {
					isSamlArtValid = false;
					if(isDebug) System.out.println(new StringBuilder("SAMLart: \"").append(this.SamlArtifact).append("\" has been expired. ").toString());
				    // Fetches a fresh artifact and retries the same request recursively; if that
				    // retry also fails to bind, isSamlArtValid is still false and the else branch
				    // throws.
				    user_authenticate();
					if(isDebug) System.out.println(new StringBuilder("Get a new SAMLart: \"").append(this.SamlArtifact).append("\". ").toString());
				    return this.sendRequest(request);
				}else{
					throw new Exception("Renew SAMLart failed....");
				}
			}else if(String.valueOf(e.getMessage()).contains("Connection reset")) {
				// Retries through recursion, sleeping UcloudConstants.loop_interval first each
				// time; only a successful post clears the counter, so a run of resets shares the
				// 120 limit.
				if(this.sendRequestCount < 120){
					Thread.sleep(UcloudConstants.loop_interval);
					this.sendRequestCount++;
					if(isDebug) {
						System.out.println(new StringBuilder("Connection reset ... ").append(request).toString());
					}
					return sendRequest(request);
				}else{
					throw new Exception("Loop send request failed....");
				}

			}else{
				// Any other failure, including HttpUtil's 401, 400 and 404 messages, propagates
				// unchanged.
				throw e;
			}
		}
	}

	/*
	 * Do not keep the session
	 * Send request to the Melvirel system
	 */
	public String sendRequestToSystem(String request) throws Exception {
		if (!this.isLoggedon){
			throw new Exception("Not Logon Melvirel Yet");
		}
			String addedRequest = request;
			if (isDebug) {
				System.out.println(addedRequest);
			}
			// Posts to the plain gateway URL with only the artifact, without organization or
			// timeout, and without sendRequest's renewal and retry handling, so an expired
			// artifact surfaces as an exception.
			String response = HttpUtil.sendRequest(addedRequest, melvirel_gateway_url + "?SAMLart=" + URLEncoder.encode(this.getSamlArtifact(), "UTF-8"));
			if (isDebug) {
				System.out.println(response);
			}
			return response;
	}


	/*
	 * Add SAML Header and SOAP Header
	 */
	private String addSoapHeader(String request ){
		// Copies the content between <SOAP:Body> and the closing tags into a new envelope whose
		// wsse:Security header holds SamlHeader; the request must end with exactly
		// "</SOAP:Body></SOAP:Envelope>", or trailing characters shift endPosition into the body.
		String addedString = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">MELVIREL_SAML_STRING</wsse:Security></SOAP:Header><SOAP:Body>MELVIREL_BODY_STRING</SOAP:Body></SOAP:Envelope>";
		int startPosition = request.indexOf("<SOAP:Body>") + "<SOAP:Body>".length();
		int endPosition = request.length() - "</SOAP:Body></SOAP:Envelope>".length();
		String bodyString = request.substring(startPosition,endPosition);

		addedString = addedString.replaceAll("MELVIREL_BODY_STRING", bodyString);
		addedString = addedString.replaceAll("MELVIREL_SAML_STRING", this.SamlHeader);
		return addedString;
	}

	/**
	 * Replaces the five XML special characters with entity references, e.g. "a<b&c" becomes
	 * "a&lt;b&amp;c"; a null value throws NullPointerException at value.length().
	 */
	private static String escapeXml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The current artifact, which changes whenever sendRequest triggers a re-logon.
	 */
	public String getSamlArtifact() {
		return SamlArtifact;
	}

	public String getUser() {
		return this.User;
	}
	public String getAppid(){return this.app_id;}
	public String getMelvirelUrl() {  return this.url;  }

	public boolean getIsLoggedon() {
		return this.isLoggedon;
	}
	public String getOrganization() {
		return this.Org;
	}

	/**
	 * Debug mode prints requests, responses and artifact changes to System.out.
	 */
	public void enableDebug(){
		this.isDebug = true;
	}
	public void disableDebug(){
		this.isDebug = false;
	}

}
