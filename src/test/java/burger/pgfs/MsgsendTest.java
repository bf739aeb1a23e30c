/*
 * Runs Msgsend end to end against local servers: a GreenMail SMTP server on a free port catches
 * the mails, and a small HTTP server on the setup's SMS gateway port records the query Msgsend
 * sends. Each test starts from the setup read by Pgfs.init, so that setup must name attachDir for
 * localhost, the gateway URL and the recipient admin. Results are checked through the text start
 * returns and the messages the servers received.
 */
package burger.pgfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

// -------------------------- MsgsendTest  -------------------------
public class MsgsendTest {

	GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

	@Before
	public void startSmtp() {
		new Pgfs().init();		// reads the setup as the servlet's start does
		mail.start();
		// GreenMail's port changes per run, so this property is how the mails reach it; it must be
		// set before any test sends.
		System.setProperty("mail.smtp.port", ""+mail.getSmtp().getPort());
	}

	@After
	public void stopSmtp() {
		mail.stop();
	}

	/** filled as the servlet fills it */
	static WWWGets request(String... pairs) {
		WWWGets g = new WWWGets();
		for( int i = 0 ; i < pairs.length ; i += 2 ) { g.put(pairs[i], pairs[i+1]); }
		// Added as doGet adds the server name, so host lookups in the setup use the localhost
		// entries.
		g.put("requestedHost", "localhost");
		return g;
	}

// -------------------------- mail -------------------------
	@Test
	public void startSendsTheMail() throws Exception {
		// msg and msg1 arrive as separate lines of one body, joined by CRLF, with cc and the
		// subject as headers.
		assertEquals(" : Die Mail wurde versandt", Msgsend.start(request("send", "1", "mailhost", "localhost",
			"to", "a@example.org", "cc", "c@example.org", "subject", "Hi", "msg", "one", "msg1", "two")));
		MimeMessage m = mail.getReceivedMessagesForDomain("a@example.org")[0];
		assertEquals("Hi", m.getSubject());
		assertTrue(GreenMailUtil.getBody(m).contains("one\r\ntwo"));
		assertEquals("c@example.org", m.getHeader("Cc", ","));
		assertEquals("msgsend", m.getHeader("X-Mailer", ","));
	}

	@Test
	public void startWithoutSendAttachmentAndBadRecipient() throws Exception {
		// Without send nothing is mailed, and start only answers END.
		assertEquals(" : END", Msgsend.start(request("mailhost", "localhost", "to", "a@example.org")));
		assertEquals(0, mail.getReceivedMessages().length);
		String outside = new File("WEB-INF/pgfakt.xml").getAbsolutePath();	// not in the setup's attachDir
		assertTrue(Msgsend.start(request("send", "1", "mailhost", "localhost", "to", "a@example.org", "attach", outside)).startsWith(" : ERROR!"));
		assertEquals(0, mail.getReceivedMessages().length);

		File dir = new File(Msgsend.setup.getParm("localhost", "attachDir"));
		dir.mkdirs();
		File f = File.createTempFile("attach", ".txt", dir);
		f.deleteOnExit();
		Files.write(f.toPath(), "attached".getBytes("UTF-8"));
		// A file inside attachDir is sent as the first body part, under its own file name.
		Msgsend.start(request("send", "1", "mailhost", "localhost", "to", "a@example.org", "msg", "body", "attach", f.getPath()));
		MimeMultipart mp = (MimeMultipart)mail.getReceivedMessages()[0].getContent();
		assertEquals(f.getName(), mp.getBodyPart(0).getFileName());
		assertEquals("attached", mp.getBodyPart(0).getContent());

		// A malformed address also ends in an ERROR answer instead of an exception.
		assertTrue(Msgsend.start(request("send", "1", "mailhost", "localhost", "to", "a@@b")).startsWith(" : ERROR!"));
	}

	@Test
	public void mainReadsToSubjectAndBodyFromStandardInput() throws Exception {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("b@example.org\nFrom stdin\nline one\nline two\n".getBytes("UTF-8")));
		try {
			// From standard input the first line is the recipient, the second the subject and the
			// rest the body; main's answer has no leading " : ".
			assertEquals("Die Mail wurde versandt", Msgsend.main(new String[] { "-M", "localhost", "-o", "me@example.org" }));
		} finally {
			System.setIn(in);
		}
		MimeMessage m = mail.getReceivedMessagesForDomain("b@example.org")[0];
		assertEquals("From stdin", m.getSubject());
		assertTrue(GreenMailUtil.getBody(m).contains("line one\r\nline two"));
	}

// -------------------------- sms -------------------------
	@Test
	public void startSendsTheSmsToTheGateway() throws Exception {
		String[] query = new String[1];
		HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 8025), 0);	// SMSsendURL of the setup
		gateway.createContext("/sms", ex -> {
			query[0] = ex.getRequestURI().getRawQuery();
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		gateway.start();
		try {
			assertEquals(" : Die Mail wurde abgeschickt", Msgsend.start(request("send", "1", "sms", "1", "to", "admin", "msg", "Hallo Welt")));
			assertTrue(query[0], query[0].contains("&netz=0170&handynr=1234567&message=Hallo+Welt&"));
			assertTrue(query[0], query[0].contains("&firmenid=2000&absender=pgfs&"));

			// Each repeat is 10 characters, so 160 ends exactly after 16 repeats; the umlauts take
			// several bytes once encoded.
			String text = new String(new char[20]).replace("\0", "Gr\u00fc\u00dfe aus ");	// 200 characters, cut before it is encoded
			Msgsend.start(request("send", "1", "sms", "1", "to", "admin", "msg", text));
			assertTrue(query[0], query[0].contains("&message="+URLEncoder.encode(text.substring(0,160), "UTF-8")+"&"));
		} finally {
			gateway.stop(0);
		}
		// With the gateway stopped the call fails, and start reports smns-ERROR.
		assertTrue(Msgsend.start(request("send", "1", "sms", "1", "to", "admin", "msg", "Hallo")).startsWith(" : smns-ERROR!"));
	}
}
