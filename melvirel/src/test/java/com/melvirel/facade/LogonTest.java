/*
 * Tests logging on: a new user's directory entries, the checks on account, app and passwords,
 * renewal of an expired artifact under debug output, and SOAP faults from postRequest. Each
 * MELVIREL built by logon holds its own SAML artifact, read through getSamlart. One test swaps the
 * static Properties.pwd and puts it back in finally so that later tests can log on normally.
 */
package com.melvirel.facade;

import static com.melvirel.facade.StandIn.assertMessage;
import static com.melvirel.facade.StandIn.logon;
import static com.melvirel.facade.StandIn.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvirel.config.Properties;
import com.unicom.ucloud.workflow.exceptions.WFException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Log on, and the session tools. */
class LogonTest {
	/**
	 * GetLDAPObject request template in which DN is replaced with the entry to look up.
	 */
	private static final String LDAP_OBJECT = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
			+ "<GetLDAPObject xmlns=\"http://schemas.melvirel.com/1.0/ldap\"><dn>DN</dn></GetLDAPObject></SOAP:Body></SOAP:Envelope>";

	@Test
	void firstLogonCreatesTheDirectoryEntriesAndASecondFindsThem() throws Exception {
		MELVIREL first = logon("newcomer");
		String entry = LDAP_OBJECT.replace("DN", "cn=newcomer,cn=organizational users,o=UCLOUD,o=melvirel");
		// After the first logon, both the user entry under the app and the authenticated-users
		// entry exist.
		assertTrue(first.postRequest(entry).contains("entry"));
		assertTrue(first.postRequest(LDAP_OBJECT.replace("DN", "cn=newcomer,cn=authenticated users,o=melvirel")).contains("entry"));

		MELVIREL second = logon("newcomer");
		// Each logon gets a fresh artifact.
		assertNotEquals(first.getSamlart(), second.getSamlart());
		assertEquals(2, second.getProcessModeLists("UCLOUD").size());

		// a base64 artifact holding '+' is sent URL-encoded
		for (int i = 0; i < 50 && !second.getSamlart().contains("+"); i++) {
			second = logon("newcomer");
		}
		assertTrue(second.getSamlart().contains("+"), second.getSamlart());
		assertEquals(2, second.getProcessModeLists("UCLOUD").size());
	}

	@Test
	void logonChecksAccountAppAndAdministratorPassword() throws Exception {
		String url = server().getUrl();
		// Each case changes one input of a working logon, so each message shows which check
		// refused it.
		assertMessage("AccountID can not be null.", () -> new MELVIREL("", "x", "UCLOUD", "ucloud-secret", url));
		assertMessage("APPID: NOAPP is not registered yet!", () -> new MELVIREL("u1", "u1", "NOAPP", "x", url));
		assertMessage("could not be authenticated", () -> new MELVIREL("u1", "u1", "UCLOUD", "wrong", url));
		// Properties.pwd is static and shared, so the old value is restored in finally even if the
		// assert fails.
		String pwd = Properties.pwd;
		Properties.pwd = "not-the-password";
		try {
			assertMessage("Invalid user and password", () -> new MELVIREL("u1", "u1", "UCLOUD", "ucloud-secret", url));
		} finally {
			Properties.pwd = pwd;
		}
	}

	@Test
	void debugPrintsRequestsWithThePasswordMaskedWhenTheArtifactIsRenewed() throws Exception {
		MELVIREL wf = logon("u1");
		String artifact = wf.getSamlart();
		// Makes the server drop every issued artifact, so wf's next call has to renew its own.
		server().expireArtifacts();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Debug output goes to standard output, which is captured here and restored in finally.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			wf.enableDebug();
			assertEquals(2, wf.getProcessModeLists("UCLOUD").size());
			wf.disableDebug();
			// After disableDebug, a further call must add nothing to the captured output.
			int length = printed.size();
			wf.getProcessModeLists("UCLOUD");
			assertEquals(length, printed.size());
		} finally {
			System.setOut(out);
		}
		String log = printed.toString("UTF-8");
		// The renewed logon was printed with its password masked.
		assertTrue(log.contains("<wsse:Password>******</wsse:Password>"), log);
		assertFalse(log.contains(Properties.pwd));
		assertTrue(log.contains("GetAllProcessModels"));
		// A changed artifact proves renewal happened during the debugged call.
		assertNotEquals(artifact, wf.getSamlart());
	}

	@Test
	void postRequestOfAMalformedEnvelopeCarriesTheSoapFault() throws Exception {
		// An unfinished envelope brings back a SOAP fault, and postRequest turns it into a
		// WFException carrying the fault text.
		WFException e = assertThrows(WFException.class, () -> logon("u1").postRequest("<SOAP:Envelope><SOAP:Body>"));
		assertTrue(e.getMessage().contains("SOAP Fault occurred: Malformed request"), e.getMessage());
	}
}
