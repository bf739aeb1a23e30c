package burger.pgfs;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// -------------------------- Pgfs  -------------------------
/**
 * The pgfs servlet: hands each GET at /msgsend to Msgsend.start and answers with its text.
 * 
 ***************************************************************************************************/
@WebServlet("/msgsend")
public class Pgfs extends HttpServlet {

// -------------------------- init -------------------------
	/** liest das Setup beim Start des Servlets, vor dem ersten main */
	public void init() {
		Msgsend.setup = new ConfigDomParser("WEB-INF/pgfakt.xml");
	}

// -------------------------- doGet -------------------------
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		WWWGets g = new WWWGets();
		Enumeration names = req.getParameterNames();
		while( names.hasMoreElements() ) {
			String name = ""+names.nextElement();
			g.put(name, req.getParameter(name));
		}
		g.put("requestedHost", req.getServerName());		// fuer die virtualHost-Werte

		res.setContentType("text/html");
		res.getWriter().print( Msgsend.start(g) );
	}
}
