/*
 * Makes sure a user exists in an LDAP directory reached through a SOAP web service, under a given
 * application's organization, and creates the entries that are missing. checkUser logs in with the
 * configured admin credentials to get a SAML artifact, then sends that artifact on the query
 * string of every later call. It takes the directory root from the admin's authenticated-user DN
 * and confirms that the organization exists. It then checks for the authenticated user and the
 * organizational user, inserts whichever is missing, and flushes the server cache for each new DN.
 * Every request is built from a string template whose &&&NAME&&& placeholders are filled through
 * escapeValue.
 */
package com.melvirel.webservice;

import com.melvirel.config.ConfigUtil;
import com.melvirel.util.DnUtil;
import com.melvirel.util.PasswordHashAndDigest;
import com.melvirel.webservice.util.HttpUtil;

import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class UserChecker {
	/**
	 * GetLDAPObject lookup template; checkAuthenticUser, checkOrgUser and checkOrg each fill
	 * &&&DN&&& with the DN they are testing.
	 */
	private static final String isUserExstingReq = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetLDAPObject xmlns=\"http://schemas.melvirel.com/1.0/ldap\"><dn>&&&DN&&&</dn></GetLDAPObject></SOAP:Body></SOAP:Envelope>";
	/**
	 * One Update with two tuples: an authenticated user under cn=authenticated users of the root
	 * (SFX), and an organizational user under the organization (ORG). The second tuple links to
	 * the first through authenticationuser and grants the roles everyoneIn<ORGNAME>, Administrator
	 * and Developer.
	 */
	private static final String InsertAuthenticAndOrgUserReq = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><Update xmlns=\"http://schemas.melvirel.com/1.0/ldap\"><tuple><new><entry xmlns=\"http://schemas.melvirel.com/1.0/ldap\" dn=\"cn=&&&USER&&&,cn=authenticated users,&&&SFX&&&\"><objectclass><string>top</string><string>busauthenticationuser</string></objectclass><cn><string>&&&USER&&&</string></cn><description><string>&&&USERNAME&&&</string></description><osidentity><string>&&&USER&&&</string></osidentity><defaultcontext><string>&&&ORG&&&</string></defaultcontext><userPassword><string>&&&PWD&&&</string></userPassword><o><string/></o><registeredAddress><string/></registeredAddress><telephoneNumber><string/><string/></telephoneNumber><facsimileTelephoneNumber><string/></facsimileTelephoneNumber><mail><string/></mail><labeleduri><string/></labeleduri><authenticationtype><string>custom</string></authenticationtype></entry></new></tuple><tuple><new><entry xmlns=\"http://schemas.melvirel.com/1.0/ldap\" dn=\"cn=&&&USER&&&,cn=organizational users,&&&ORG&&&\"><authenticationuser><string>cn=&&&USER&&&,cn=authenticated users,&&&SFX&&&</string></authenticationuser><description><string>&&&USERNAME&&&</string></description><role><string>cn=everyoneIn&&&ORGNAME&&&,cn=organizational roles,&&&ORG&&&</string><string>cn=Administrator,cn=Melvirel@Work,&&&SFX&&&</string><string>cn=Developer,cn=Melvirel@Work,&&&SFX&&&</string></role><cn><string>&&&USER&&&</string></cn><objectclass><string>top</string><string>busorganizationaluser</string><string>busorganizationalobject</string></objectclass></entry></new></tuple></Update></SOAP:Body></SOAP:Envelope>";
	/**
	 * The organizational-user tuple from InsertAuthenticAndOrgUserReq on its own, used when the
	 * authenticated user already exists.
	 */
	private static final String InsertOrgUserReq = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><Update xmlns=\"http://schemas.melvirel.com/1.0/ldap\"><tuple><new><entry xmlns=\"http://schemas.melvirel.com/1.0/ldap\" dn=\"cn=&&&USER&&&,cn=organizational users,&&&ORG&&&\"><authenticationuser><string>cn=&&&USER&&&,cn=authenticated users,&&&SFX&&&</string></authenticationuser><description><string>&&&USERNAME&&&</string></description><role><string>cn=everyoneIn&&&ORGNAME&&&,cn=organizational roles,&&&ORG&&&</string><string>cn=Administrator,cn=Melvirel@Work,&&&SFX&&&</string><string>cn=Developer,cn=Melvirel@Work,&&&SFX&&&</string></role><cn><string>&&&USER&&&</string></cn><objectclass><string>top</string><string>busorganizationaluser</string><string>busorganizationalobject</string></objectclass></entry></new></tuple></Update></SOAP:Body></SOAP:Envelope>";
	/**
	 * Cache flush template with one placeholder, PARAMETER, and its own 1.1 namespace.
	 */
	private static final String FlushCacheReq = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><FlushLDAPCache xmlns=\"http://schemas.melvirel.com/1.1/ldap\"><dn>PARAMETER</dn></FlushLDAPCache></SOAP:Body></SOAP:Envelope>";
	
	/**
	 * Returns the derived LDAP root: for example, an authuserdn of "cn=admin,cn=authenticated
	 * users,o=system" yields "o=system". Throws when the login fails or when the appid
	 * organization is not registered; an empty username falls back to uid in the inserted
	 * description.
	 */
	public static String checkUser(String uid, String username, String appid, String url) throws Exception{

		//Get SamlArtifact
		String requestString = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><wsse:UsernameToken><wsse:Username>MELVIREL_USER</wsse:Username><wsse:Password>MELVIREL_PASSWORD</wsse:Password></wsse:UsernameToken></wsse:Security></SOAP:Header><SOAP:Body><Request xmlns=\"urn:oasis:names:tc:SAML:1.0:protocol\" MajorVersion=\"1\" MinorVersion=\"1\"><AuthenticationQuery><Subject xmlns=\"urn:oasis:names:tc:SAML:1.0:assertion\"><NameIdentifier>MELVIREL_USER</NameIdentifier></Subject></AuthenticationQuery></Request></SOAP:Body></SOAP:Envelope>";
		// replaceAll reads its replacement as a regex replacement string, so escapeValue both
		// XML-escapes the credentials and quotes any $ or backslash in them.
		requestString = requestString.replaceAll("MELVIREL_USER", escapeValue(ConfigUtil.getAdminUser()));
		requestString = requestString.replaceAll("MELVIREL_PASSWORD", escapeValue(ConfigUtil.getPwd()));
		
		String responseString = HttpUtil.sendRequest(requestString, url);

		// A login response with no samlp:Response text is treated as a failed login.
		int iSavedAssertions = responseString.indexOf("samlp:Response");
		if(iSavedAssertions<0){
			throw new Exception("Invalid user and password");
		}
		
		// The artifact lies between the opening and closing AssertionArtifact tags; the start
		// index points just past the whole opening tag.
		int startPosition = responseString.indexOf("<samlp:AssertionArtifact xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\">") + 
			"<samlp:AssertionArtifact xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\">".length();
		
		int endPosition = responseString.indexOf("</samlp:AssertionArtifact>");
		// URL-encoded because it is sent as the SAMLart query parameter on every later request.
		String SamlArtifact = java.net.URLEncoder.encode (responseString.substring ( startPosition, endPosition ), "UTF-8");
		
	    String request = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetBasicUserDetails xmlns=\"http://schemas.melvirel.com/1.0/ldap\"></GetBasicUserDetails></SOAP:Body></SOAP:Envelope>";
		
		String response = HttpUtil.sendRequest(request, url + "?SAMLart=" + SamlArtifact);
		
	    // The artifact belongs to the configured admin, so the details returned here are the
	    // admin's.
	    Document document = DocumentHelper.parseText(response);
	    String authuserdn = document.selectSingleNode(".//*[local-name()='authuserdn']").getText();
	    // Everything after "cn=authenticated users," is taken as the root shared by users and
	    // organizations.
	    String ldaproot = authuserdn.substring(authuserdn.indexOf("cn=authenticated users,") + "cn=authenticated users,".length(), authuserdn.length());
	    
	    if(!checkOrg(appid, ldaproot, url, SamlArtifact)){
			throw new Exception("APPID: " + appid + " is not registered yet!");
		}
	    
	    // An authenticated user can exist without an organizational user for this appid, so only
	    // the missing entry is inserted. When the authenticated user is missing, both entries are
	    // created in a single update.
	    if(checkAuthenticUser(uid, ldaproot, url, SamlArtifact)){
	    	if(!checkOrgUser(uid, appid, ldaproot, url, SamlArtifact)){
	    		insertOrgUser(uid, username, appid, ldaproot, url, SamlArtifact);
	    	}
	    }
	    else{
	    	insertAuthenticAndOrgUser(uid, username, appid, ldaproot, url, SamlArtifact);
	    }
	    return ldaproot;
	}
	
	/**
	 * Looks up cn=<uid>,cn=authenticated users,<root>; the uid is DN-escaped inside the DN, and
	 * the whole DN is then XML-escaped.
	 */
	private static boolean checkAuthenticUser(String uid, String ldaproot, String url, String SamlArtifact)
			throws Exception {
		String request = isUserExstingReq;
		request = request.replaceAll("&&&DN&&&", escapeValue("cn=" + DnUtil.escapeDnValue(uid) + ",cn=authenticated users," + ldaproot));

		String response = HttpUtil.sendRequest(request, url + "?SAMLart=" + SamlArtifact);
		
		// Existence is decided by whether the response text contains "entry" anywhere.
		if(response.contains("entry")){
			return true;
		}
		return false;
	}
	
	private static boolean checkOrgUser(String uid, String appid, String ldaproot, String url, String SamlArtifact)
			throws Exception {
		String request = isUserExstingReq;
		// This is the same DN path that insertOrgUser and insertAuthenticAndOrgUser create for the
		// organizational user.
		request = request.replaceAll("&&&DN&&&", escapeValue("cn=" + DnUtil.escapeDnValue(uid) + ",cn=organizational users,o=" + DnUtil.escapeDnValue(appid) + "," + ldaproot));

		String response = HttpUtil.sendRequest(request, url + "?SAMLart=" + SamlArtifact);
		
		if(response.contains("entry")){
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the organization entry o=<appid>,<root>; checkUser runs this before any user check
	 * or insert.
	 */
	private static boolean checkOrg(String appid, String ldaproot, String url,
			String SamlArtifact) throws Exception {
		String request = isUserExstingReq;
		request = request.replaceAll("&&&DN&&&", escapeValue("o=" + DnUtil.escapeDnValue(appid) + "," + ldaproot));

		String response = HttpUtil.sendRequest(request, url + "?SAMLart=" + SamlArtifact);
		
		if(response.contains("entry")){
			return true;
		}
		return false;
	}
	
	private static void insertAuthenticAndOrgUser(String userid, String username, String appid, String ldaproot, String url,
			String SamlArtifact) throws Exception {
		String Req = InsertAuthenticAndOrgUserReq;
		String OrgDn = "o=" + DnUtil.escapeDnValue(appid) + "," + ldaproot;
		// The stored password is a digest computed from the user id.
		String encryptedPWD = PasswordHashAndDigest.generateMelvirelPasswordDigest(userid);

		// in a DN the account is escaped as a DN value
		Req = Req.replaceAll("cn=&&&USER&&&,", "cn=" + escapeValue(DnUtil.escapeDnValue(userid)) + ",");
		Req = Req.replaceAll("&&&USER&&&", escapeValue(userid))
				.replaceAll("&&&USERNAME&&&", escapeValue(username.length() <= 0 ? userid : username))
				.replaceAll("&&&PWD&&&", escapeValue(encryptedPWD)).replaceAll("&&&ORG&&&", escapeValue(OrgDn))
				.replaceAll("&&&SFX&&&", escapeValue(ldaproot)).replaceAll("&&&ORGNAME&&&", escapeValue(DnUtil.escapeDnValue(appid)));

		HttpUtil.sendRequest(Req, url + "?SAMLart=" + SamlArtifact);

		// Flushes the server's LDAP cache for each DN just created, built the same way as the DNs
		// in the request.
		flushCache("cn=" + DnUtil.escapeDnValue(userid) + ",cn=authenticated users," + ldaproot, url, SamlArtifact);
		flushCache("cn=" + DnUtil.escapeDnValue(userid) + ",cn=organizational users," + OrgDn, url, SamlArtifact);
	}
	
	private static void insertOrgUser(String userid, String username, String appid, String ldaproot, String url,
			String SamlArtifact) throws Exception {
		String Req = InsertOrgUserReq;
		String OrgDn = "o=" + DnUtil.escapeDnValue(appid) + "," + ldaproot;

		// in a DN the account is escaped as a DN value
		Req = Req.replaceAll("cn=&&&USER&&&,", "cn=" + escapeValue(DnUtil.escapeDnValue(userid)) + ",");
		Req = Req.replaceAll("&&&USER&&&", escapeValue(userid))
				.replaceAll("&&&USERNAME&&&", escapeValue(username.length() <= 0 ? userid : username))
				.replaceAll("&&&PWD&&&", escapeValue(userid)).replaceAll("&&&ORG&&&", escapeValue(OrgDn))
				.replaceAll("&&&SFX&&&", escapeValue(ldaproot)).replaceAll("&&&ORGNAME&&&", escapeValue(DnUtil.escapeDnValue(appid)));

		// Only the organizational user is created here; its authenticationuser points at the
		// existing authenticated-user entry.
		HttpUtil.sendRequest(Req, url + "?SAMLart=" + SamlArtifact);

		flushCache("cn=" + DnUtil.escapeDnValue(userid) + ",cn=organizational users," + OrgDn, url, SamlArtifact);
	}
	
	private static void flushCache(String dn, String url, String SamlArtifact) throws Exception {

		String Req = FlushCacheReq;

		// The dn is XML-escaped as a whole but not DN-escaped here, so callers pass DNs whose
		// values are already DN-escaped.
		Req = Req.replaceAll("PARAMETER", escapeValue(dn));

		HttpUtil.sendRequest(Req, url + "?SAMLart=" + SamlArtifact);
	}

	// Escapes a value for XML text/attributes and makes it safe as a literal regex replacement
	private static String escapeValue(String value) {
		// & is replaced first; otherwise the & inside the entities added after it would be escaped
		// a second time. For example, "<a$>" becomes "&lt;a$&gt;", quoteReplacement turns that
		// into "&lt;a\$&gt;", and replaceAll then inserts "&lt;a$&gt;".
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
		return Matcher.quoteReplacement(escaped);
	}
}
