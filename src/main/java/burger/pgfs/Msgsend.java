/*
 * Sends a message either as e-mail through JavaMail or as an SMS by calling an HTTP gateway with
 * the text in the query string, driven by a command-line style argument array. main loads the
 * configuration into the static setup, parses the options, and takes the recipient from the first
 * non-option argument or from standard input. It then chooses the SMS path if -S was given and
 * otherwise builds a MIME message. start turns web request parameters into such an array, checks
 * attachments against a configured folder, and calls main only when a send parameter is present.
 * Results come back as returned text rather than exceptions.
 */
package burger.pgfs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

// eigener Mail-Client
/**
 * Create and send E-Mail or create and sent SMS by connecting to SMS-Gateway and pus the message to a 3-rd. Party to be sent.
 * 
 ***************************************************************************************************/
public class Msgsend {

	// ------------------------- static Variables -------------------------
	static String version = "Msgsend  1.3c (c) by J.Doe 2006/2011 12.May.2011 14:23";

	// ------------------------- public Variables -------------------------
	/**
	 * Setup Object.
	 */
	static ConfigDomParser setup;

	// ------------------------- MAIN -------------------------
	/**
	 * Reads the setup, parses the parms and sends the message as mail or as SMS.<br/>
	 * 
	 *	@param args command line parms for MSGSEND
	 *	@return the result of the MSGSEND
	 */
	public static String main(String args[]) {
		// debug and msg act as flags: debug turns on JavaMail session tracing, and msg selects the
		// -X text over reading the body from standard input.
		int debug = 0;

		String virtualHost = "";

		String to = null, subject = null, from = null, cc = null, bcc = null;
		// host starts at a built-in mail server and is replaced only by -M; -H consumes its value
		// without using it.
		String url = null, smsSender = null, host = "mail.bank.example", mailer = "msgsend";
		String proto = null, attach = null, content = null;
		String messageText = "";
		String filename = null;
		String user = null, password = null, ID = null, sms = null;

		int optind, msg = 0;
		BufferedReader pin = new BufferedReader(new InputStreamReader(System.in));

		// The configuration is reloaded from this fixed relative path on every call and replaces
		// the static setup, which start reads for its own lookups.
		String pgfconfig = "WEB-INF/pgfakt.xml";
		System.out.println( version +" Servlet: pgfconfig:"+pgfconfig );	// Debug-Ausgabe
		setup = new ConfigDomParser(pgfconfig);					// Setup Parser

		Debug d = new Debug(setup);
		d.println("PGFS","setup:"+setup);			// Ausgabe der gelesenen Parameter
		d.println("PGFS","setup:"+setup);			// Debugausgabe

		// Each value option consumes the next element with ++optind. The loop stops at -- or at
		// the first argument not starting with a dash, which is left as the recipient. -n takes no
		// value and does nothing, which lets start fill unused slots. A value option in the last
		// position reads past the array end and throws.
		for (optind = 0; optind < args.length; optind++) {
			if (args[optind].equals("-T")) {
				proto = args[++optind];
			} else if (args[optind].equals("-H")) {
				optind++;				// host parm is skipped, -M sets the mail host
			} else if (args[optind].equals("-U")) {
				user = args[++optind];
			} else if (args[optind].equals("-P")) {
				password = args[++optind];
			} else if (args[optind].equals("-M")) {
				host = args[++optind];
			} else if (args[optind].equals("-a")) {
				attach = args[++optind];
			} else if (args[optind].equals("-s")) {
				subject = args[++optind];
			} else if (args[optind].equals("-o")) {
				from = args[++optind];
			} else if (args[optind].equals("-c")) {
				cc = args[++optind];
			} else if (args[optind].equals("-b")) {
				bcc = args[++optind];
			} else if (args[optind].equals("-L")) {
				url = args[++optind];
			} else if (args[optind].equals("-n")) {
			} else if (args[optind].equals("-S")) {
				sms = "yes";
			} else if (args[optind].equals("-i")) {
				ID = args[++optind];
			} else if (args[optind].equals("-C")) {
				content = args[++optind];
			} else if (args[optind].equals("-F")) {
				filename = args[++optind];
			} else if (args[optind].equals("-u")) {
				url = args[++optind];
			} else if (args[optind].equals("-d")) {
				debug = 1;
			} else if (args[optind].equals("-X")) {
				msg = 1;
				messageText = args[++optind];
			} else if (args[optind].equals("--")) {
				optind++;
				break;
			} else if (args[optind].startsWith("-")) {

				/* unknown option */
				System.out.println("Error at " + args[optind]);
				// After the usage text, the loop goes on with the next argument instead of
				// stopping.
				System.out.println("Usage: msgsend [[-L store-url] | [-T prot] [-H host] [-U user] [-P passwd]]");
				System.out.println("\t[-s subject] [-o from-address] [-c cc-addresses] [-b bcc-addresses]");
				System.out.println("\t[-S] (send as SMS) [-u URL] [-i ID] [-X \"message\"]");
				System.out.println("\t[-C contentType] [-F config-file]");
				System.out.println("\t[-M transport-host] [-a attach-file] [-d] [address]");

				if( setup == null ) {
					System.exit(1);
				}

			} else {
				break;
			}
		}

		/* get To: */
		if (optind < args.length) {
			// Only this one argument is used as the To value; on the mail path it may hold several
			// comma-separated addresses.
			to = args[optind];
			d.println("MSG","1) ["+optind+"]: "+to);
		} else {
			d.println("MSG","To: ");
			System.out.flush();
			// With no recipient argument, one line is read from standard input; at end of input to
			// stays null, which skips the SMS branch.
			try { to = pin.readLine(); } catch (Exception ex) { ex.printStackTrace(); }
		}

		/* get Subject: */
		if (subject == null) {
			d.println("MSG","Subject: ");
			System.out.print("Subject: ");
			// The subject is prompted for in the same way only if -s was not given.
			try { System.out.flush(); subject = pin.readLine(); } catch (Exception ex) { ex.printStackTrace(); }
		} else {
			d.println("MSG","Subject: ");
		}

		/* SMS versenden */
		if (sms != null && to != null) {
			try {
				// The text is cut to 160 characters before URL encoding, so the encoded query
				// value may be longer than 160.
				if( messageText.length() > 160 ) {messageText = messageText.substring(0,160); }
				messageText = URLEncoder.encode(messageText,"UTF-8");

				// Each gateway setting falls back to the configuration when not given as an
				// option. virtualHost is empty here, so lookups use a table named
				// virtualHostTable_ if one exists and the global entries otherwise.
				if( url == null ) {
					url = setup.getParm(virtualHost,"SMSsendURL");
				}

				if( ID == null ) {
					ID = setup.getParm(virtualHost,"SMSsendID");
				}
				if( password == null ) {
					password = setup.getParm(virtualHost,"SMSsendPW");
				}
				if( user == null ) {
					user = setup.getParm(virtualHost,"SMSsendUSER");
				}
				if( smsSender == null ) {
					smsSender = setup.getParm(virtualHost,"SMSsender");
				}
				 smsSender = URLEncoder.encode(smsSender,"UTF-8");
				// The recipient acts as a key: the configuration entry SMS plus the given name
				// supplies the number. Its first four characters are sent as netz and the rest as
				// handynr, so the value ABCD567 gives netz ABCD and handynr 567. A value shorter
				// than four characters throws and ends in the error return.
				to = setup.getParm(virtualHost,"SMS"+to);
				String netz = to.substring(0,4);
				String nummer = to.substring(4,to.length());

				d.println("MSG","Sending MSG via SMS to net:"+netz+" nr:"+nummer);
				// Only the message and the sender are URL-encoded; the other values are inserted
				// as they are, and land and tarif are fixed.
				String URLtoUse = url+"?land=49"
						+"&netz="+netz
						+"&handynr="+nummer
						+"&message="+messageText
						+"&username="+user
						+"&passwort="+password
						+"&firmenid="+ID
						+"&absender="+smsSender
						+"&tarif=1";
				// the password is masked in the log
				d.println("MSG","using url:"+URLtoUse.replace("&passwort="+password, "&passwort=***"));
				URL gatewayUrl = new URL(URLtoUse);
				// getContent performs the HTTP request. The reply is not inspected, so any answer
				// that does not throw counts as success; a returned stream is closed.
				Object Content = gatewayUrl.getContent();
				if( Content instanceof InputStream ) { ((InputStream)Content).close(); }
				d.println("MSG","Sending MSG via SMS done");
				return "Die Mail wurde abgeschickt";

			} catch( Exception ex ) {
				ex.printStackTrace();
				return "smns-ERROR!<BR><Es ist Fehler aufgetreten:"+ex;
			} 
		}

		/* get Mail host */
		try {
			// System.getProperties returns the JVM-wide property object, so the mail.smtp.host set
			// here stays in effect for the whole process.
			Properties props = System.getProperties();
			if (host != null) props.put("mail.smtp.host", host);
			Session session = Session.getInstance(props, null);

			if (debug != 0) session.setDebug(true);

			// Without -o, setFrom() with no argument lets JavaMail derive the sender from the
			// session properties.
			Message message = new MimeMessage(session);

			/* get From: */

			if (from != null)
				message.setFrom(new InternetAddress(from));
			else
				message.setFrom();

			/* send the message to all recipients */

			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));

			/* parse additional options */

			if (cc != null)
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
			// Addresses are parsed non-strictly, and each of To, Cc and Bcc accepts a
			// comma-separated list.
			if (bcc != null)
				message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));

			/* add other headers */

			message.setSubject(subject);	// subject == null moeglich!
		
			/* input message body */
			String body = "" ;
			// Without -X the body is read from standard input until end of input; with -X the
			// given text is framed by newlines.
			if (msg == 0) body = readBody(pin);	// zeile lesen InputLine!
			if (msg != 0) body = "\n" + messageText + "\n";	// alternativ: parm -X messageText

			d.println("MSG","message:"+messageText);

			/* create mime message parts */

			if (attach != null) {
				// With an attachment the message becomes multipart: the file part is added first
				// and the text part second, and -C sets the same Content-Type header on both.
				MimeBodyPart mbp1 = new MimeBodyPart();
				MimeBodyPart mbp2 = new MimeBodyPart();
				mbp2.setText(body);

				/* attach file */

				mbp1.attachFile(attach);

				/* create mime multipart */

				MimeMultipart mp = new MimeMultipart();

				/* add content type to each message part */

				if (content != null) {
					mbp1.setHeader("Content-Type", content);
					mbp2.setHeader("Content-Type", content);
				}

				mp.addBodyPart(mbp1);
				mp.addBodyPart(mbp2);

				d.println("MSG","mbp1.type:"+mbp1.getContentType());
				d.println("MSG","mbp2.type:"+mbp2.getContentType());	

				/* add multipart to message */

				message.setContent(mp);

			} else {
				// Without an attachment the body is sent as a single text part.
				message.setText(body);
			}

			/* add X-Mailer */

			message.setHeader("X-Mailer", mailer);
			message.setSentDate(new Date());

			/* send message */

			d.println("MSG","try to send");
			// Transport.send connects to the host named in the session properties. Any failure,
			// including address parsing above, ends in the error text below.
			Transport.send(message);
			d.println("MSG","mail was sent");

		} catch (Exception ex) {
			ex.printStackTrace();
			return "ERROR!<BR>Es ist ein Fehler aufgetreten: "+ex.toString();
		}
  		return "Die Mail wurde versandt";
    	}

	// ------------------------- start -------------------------
	/** function to be called from pgfs */
	public static String start( OutputStream out,Connection con,WWWGets g) {
		// RH selects the configuration's host table for attachDir and the SMS credentials.
		String RH = g.get("requestedHost");

		// The array has fixed slots: option and value pairs fill 0 to 23 and the recipient takes
		// 24. That is the only position main can take the recipient from, because every earlier
		// slot is an option or a -n placeholder.
		String[] args = new String[25];

		args[0] = "-M";
		args[1] = g.get("mailhost");					if( args[1] == null ) { args[1] = "mail.bank.example"; }

		args[2] = "-s";
		args[3] = g.get("subject");					if( args[3] == null ) { args[3] = "TEST"; }

		args[4] = "-o";
		args[5] = g.get("from");						if( args[5] == null ) { args[5] = "msgsend@sender.example"; }

		args[6] = "-X";
		args[7] = g.get("msg");
		// msg1 and msg2 are appended, each after a newline, starting from an empty text when msg
		// is absent; with msg null and msg1 hi, the result is a newline followed by hi.
		if( args[7] == null && ( g.get("msg1") != null || g.get("msg2") != null ) ) { args[7] = ""; }
		if( g.get("msg1") != null ) { args[7] += "\n"+g.get("msg1"); }
		if( g.get("msg2") != null ) { args[7] += "\n"+g.get("msg2"); }

		if( args[7] == null ) { args[7] = "Empty Message"; }

		args[ 8] = "-b";
		// An absent or empty bcc, cc or attach turns both of its slots into -n, which main skips
		// one at a time.
		args[ 9] = g.get("bcc");						if( args[ 9] == null || args[ 9].equals("") ) { args[ 8] = "-n"; args[ 9] = "-n"; }

		args[10] = "-c";
		args[11] = g.get("cc");							if( args[11] == null || args[11].equals("") ) { args[10] = "-n"; args[11] = "-n"; }

		args[12] = "-a";
		args[13] = g.get("attach");					if( args[13] == null || args[13].equals("") ) { args[12] = "-n"; args[13] = "-n"; }
		if( args[12].equals("-a") ) {	// Anhaenge nur aus dem Ordner attachDir des Setups
			// setup here is whatever static configuration main loaded most recently; it must be
			// non-null before this lookup.
			Path attachDir = Paths.get(setup.getParm(RH,"attachDir")).toAbsolutePath().normalize();
			// Both paths are made absolute and normalized before comparing, so .. segments are
			// resolved first. Path.startsWith compares whole name elements, so a folder att does
			// not contain a file under att2.
			if( !Paths.get(args[13]).toAbsolutePath().normalize().startsWith(attachDir) ) { return "ERROR!<BR>Es ist ein Fehler aufgetreten: "+args[13]+" liegt nicht in "+attachDir; }
		}

		args[14] = "-n";
		// A debug parameter switches slot 14 to -d for JavaMail tracing.
		if( g.get("debug") != null ) { args[14] = "-d"; }

		args[15] = g.get("sms");
		 // Any sms parameter, whatever its value, selects SMS. The gateway URL, ID, password and
		 // user come from the host's configuration, not from the request, and are passed as
		 // options so main uses them directly.
		 if( args[15] != null ) {
			args[15] = "-S";	// sms
			args[16] = "-u";	args[17] = setup.getParm(RH,"SMSsendURL");
			args[18] = "-i";	args[19] = setup.getParm(RH,"SMSsendID");
			args[20] = "-P";	args[21] = setup.getParm(RH,"SMSsendPW");
			args[22] = "-U";	args[23] = setup.getParm(RH,"SMSsendUSER");
		} else {
			// Without SMS, all nine slots become -n, which keeps the recipient in slot 24.
			args[15] = args[16] = args[17] = args[18] = args[19] = args[20] = args[21] = args[22] = args[23] = "-n";
		}

		args[24] = g.get("to");							if( args[24] == null ) { args[24] = "admin@recipient.example"; }

		// Without a send parameter nothing is sent, although the attachment check above has
		// already run.
		if( g.get("send") != null ) {
			return main(args);
		} else {
			return "END";
		}
	}

	// ------------------------- start -------------------------
	/** function to be called from pgfs */
	public static String start( WWWGets g ) {
		// Called without an output stream or connection; the result is prefixed with a colon
		// separator.
		return " : "+start(null,null,g);
	}

	// ------------------------- readBody -------------------------
	// reads in the body of a message 
	public static String readBody(BufferedReader in) throws IOException {
		// Every line, including the last, gets a newline appended, so line endings become a single
		// newline each; empty input yields an empty string.
		StringBuffer sb = new StringBuffer();
		String line;

		while ((line = in.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}

		return sb.toString();
	}
}
