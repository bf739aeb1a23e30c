// -------------------------- SmsGateway  -------------------------
// Stand-in for the third party's HTTP SMS gateway that Msgsend calls (SMSsendURL in the setup).
// It sends no SMS: it answers each GET with OK and prints the message it got, never the password.
// Run: java stubs/SmsGateway.java 8025
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpServer;

public class SmsGateway {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			Hashtable q = new Hashtable();
			String query = ex.getRequestURI().getRawQuery();
			for( String pair : (query == null ? "" : query).split("&") ) {
				int eq = pair.indexOf('=');
				if( eq > 0 ) { q.put(pair.substring(0,eq), URLDecoder.decode(pair.substring(eq+1), "UTF-8")); }
			}
			System.out.println( "SMS netz:"+q.get("netz")+" nr:"+q.get("handynr")+" message:"+q.get("message")
				+" absender:"+q.get("absender")+" username:"+q.get("username")+" firmenid:"+q.get("firmenid")+" tarif:"+q.get("tarif") );
			byte[] ok = "OK".getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, ok.length);
			ex.getResponseBody().write(ok);
			ex.close();
		});
		server.start();
	}
}
