/*
 * Loads an XML configuration from a file or stream into a DOM document and flattens it into a
 * Hashtable that maps element names to their text, with each virtualHost element collected into
 * its own nested table. A constructor parses the input through one of the parserXML methods, seeds
 * the table, and then runs the inner Visit walker recursively over the tree. The document and the
 * table are kept in fields that getSetup, getParm and getXMLString read afterwards. Host lookups
 * go to the nested table first and fall back to the global entries, so every read assumes a
 * constructor has already run.
 */
package burger.pgfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// -------------------------- ConfigDomParser  -------------------------
/**
 * Read the pgfs configuration from a XML file.
 * 
 ***************************************************************************************************/
public class ConfigDomParser {

	// ------------------------- public static Variables -------------------------
	/**
	 * Version information of this product.
	 */
	public static String version = "ConfigDomParser - V1.0b (c) by J.Doe 2009/2010 - 20.05.2010 15:00 (nodebug)";

	/**
	 * Global debug switch: for enableing extensive debugging.
	 */
	public static boolean DEBUG = false;

	// ------------------------- public Variables -------------------------
	/**
	 * Setup Hashtable containing setup information.
	 */
	public Hashtable setup = new Hashtable();					// das ist das resultat-HASH

	// -------------------------- ConfigDomParser  -------------------------
	/**
	 * Constructor for ConfigDomParser-class.
	 */
	public ConfigDomParser(String pgfconfig) {
		// Any failure, from a missing file to bad XML, is caught at the end and only printed.
		// Setup then keeps the empty table from its initializer, so later getParm calls answer the
		// text null or the missing-key text instead of throwing.
		try {
			System.out.println( ConfigDomParser.version );					// Zeige Versionsinformation
			System.out.println( "pgfconfig:"+pgfconfig );					// welche Konfiguration lesen
			// An empty path selects test.xml in the working directory; a null path throws here and
			// lands in the catch.
			if( pgfconfig.equals("") ) { pgfconfig = "test.xml"; }			// Wenn nicht spezifiziert test.xml als Voreinstellung

			if( DEBUG ) { System.out.println( "vor File conf" );  }					
			File configFile = new File(pgfconfig);
			if( DEBUG ) { System.out.println( "vor parserXML conf:"+configFile );  }					
			// The doc field filled here is what getXMLString later serialises.
			doc = parserXML( configFile );
			if( DEBUG ) { System.out.println( "nach parserXML doc:"+doc );  }					

			if( DEBUG ) { System.out.println( "doc:"+doc ); }
			// Only the count of the document's own children is needed here, because the walker
			// reads each child itself by index.
			NodeList nl = doc.getChildNodes();
			if( DEBUG ) { System.out.println( "doc:"+doc ); }
			if( DEBUG ) { System.out.println( "nl:"+nl ); }

			// A fresh table replaces the initial one, and the pgfs marker goes in before the walk
			// so every successful parse has at least that key; text placed directly under an
			// element named pgfs would overwrite it.
			setup = new Hashtable();
			setup.put("pgfs","setup");

			if( DEBUG ) { System.out.println( "setup:"+setup ); }			// Erzeuge Hash fuer Daten

			// The root Visit starts at level 0 with an empty parent name, covers every child of
			// the document node and writes into setup.
			Visit vis = new Visit(doc,0,"","",nl.getLength(),-1,setup);		// XML-Baum-Visitor erzeugen
			if( DEBUG ) { System.out.println( "vis:"+vis ); }				// XML-Baum-Visitor erzeugen

			vis.visitNode();							// XML-Baum walken

		} catch ( Exception e ) 
		{
			System.out.println( "Exception:"+e );
			e.printStackTrace();
		}
	}

// -------------------------- ConfigDomParser  -------------------------
	public ConfigDomParser(InputStream f) {
		// Same flow as the file constructor but reading from a stream, with no default name;
		// errors are printed and swallowed in the same way.
		try {
			System.out.println( ConfigDomParser.version );
			System.out.println( "inputStream:"+f );

			doc = parserXML(f);
			NodeList nl = doc.getChildNodes();

			setup = new Hashtable();
			if( DEBUG ) { System.out.println( "nl:"+nl ); }

			setup.put("pgfs","setup");

			Visit vis = new Visit(doc,0,"","",nl.getLength(),-1,setup);

			vis.visitNode();

		} catch ( Exception e ) 
		{
			e.printStackTrace();
		}
	}

// -------------------------- ConfigDomParser  -------------------------
	public String getXMLString() {
		// Every flattened key and value is dumped to standard output first; the returned text
		// comes from the parsed document, not from the table.
		Enumeration enumKey = setup.keys();
		try {
				while (enumKey.hasMoreElements()) {
					String s = ""+enumKey.nextElement();
				System.out.println( "\nKey   :" + s +
					"\nValue :" + ""+setup.get(s) );
			}

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// INDENT yes makes the serialiser pretty-print, so the returned string carries line
			// breaks and indentation it added itself.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			StreamResult result = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			String xmlString = result.getWriter().toString();
			System.out.println(xmlString);

			return xmlString;
		} catch ( Exception e ) {
			e.printStackTrace();
			// A transform failure is reported as this fixed text rather than an exception, so
			// callers get a String in both cases.
			return "ERROR while reading XML";
		}
	}
// -------------------------- ConfigDomParser  -------------------------
	public Hashtable getSetup() {
		// Returns the live table itself, so changes a caller makes are seen by getParm.
		return setup;
	}

	/**
	 * Recursive walker in which one Visit covers the children of one node. The mother field holds
	 * that node's name, so text found beneath it is stored under the parent element's name.
	 */
	private class Visit {
		private Node node = null;
		private String mother = null;
		/**
		 * cnt is the number of children to visit and level is their depth (0 for the document's
		 * children). virtualHostLevel records the level where a virtualHost was met, and ofs is
		 * the start index, which is 0 in all shown calls.
		 */
		private int cnt = 0, level = 0, ofs = 0, virtualHostLevel = -1;
		/**
		 * The table this visit writes into, held per visit, so switching it to a host table
		 * affects only this visit and the child visits it creates afterwards.
		 */
		public Hashtable setup = null;
		private String virtualHost = null;

// -------------------------- ConfigDomParser  -------------------------
		/** Constructor for Visit - Class -- Klasse Visit */
		Visit(Node n,int level, String virtualHost ,String mother, int cnt, int virtualHostLevel, Hashtable setup) {
			this.virtualHost = virtualHost;
			node = n;
			this.level = level;
			this.cnt = cnt;
			this.mother = mother;
			this.virtualHostLevel = virtualHostLevel;
			this.setup = setup;
		}

// -------------------------- ConfigDomParser  -------------------------
		/**
		 *  visitNode - just browse all Nodes
		 */
		public int visitNode() {
			// h and oldSetup hold a host table and the table it replaced while a virtualHost child
			// is processed. atLevel starts at 0 and rises to level once an element child is seen.
			Hashtable h = null;
			Hashtable oldSetup = null;
			int atLevel = 0;

			if( DEBUG ) { System.out.println( "visitNode()" ); }

			try
			{
				for ( int i = ofs ; i < cnt ; i++ ) {
					if( DEBUG ) { System.out.println( "visitNode():i="+i ); }
					NodeList nl = node.getChildNodes();
					short t = nl.item(i).getNodeType();
					String nodeName = nl.item(i).getNodeName();
					String nodeValue = nl.item(i).getNodeValue();

					// A virtualHost element redirects setup to a new table tagged with the current
					// level. Everything beneath it, including its hostname element, is then stored
					// there instead of in the enclosing table.
					if( nodeName.equals("virtualHost") ) {
						if( DEBUG ) { System.out.println( "VIRTUAHLOSTSTART" ); }
						virtualHostLevel = level;
						h = new Hashtable();
						h.put("virtualHostTable",""+level);
						oldSetup = setup;
						setup = h;
					}

					String sSpace = "                           ".substring(0,3*level);
					if( DEBUG ) { System.out.print( sSpace+ "("+level+"): " ); }
					// A text node is stored under its parent's name only while no element sibling
					// has appeared in this loop (level > atLevel). For example, with level 2 and
					// atLevel still 0, the text 80 under a port element becomes port -> 80, while
					// whitespace that follows a sibling element is ignored. Repeated names
					// overwrite, so the last value wins.
					if( t == Node.TEXT_NODE ) {
						if( level > atLevel ) {
							if( DEBUG ) { System.out.print( "mother="+mother+":"+nodeValue+":"+setup ); }
							if( mother != null && nodeValue != null && setup != null ) { setup.put(mother,nodeValue); }
						}
					}

					if( t == Node.ELEMENT_NODE ) {
						if( DEBUG ) { System.out.print( "ELEMENT_NODE:"+nodeName); }
						// From here on, text siblings at this level are no longer stored.
						atLevel = level;
					}

					if( DEBUG ) { System.out.println(  ); }

					// Every child, text nodes included, is descended into at level+1 with its own
					// name as mother and the current table, so a host table in effect covers the
					// whole subtree. The level the child returns is not used.
					NodeList cnl = nl.item(i).getChildNodes();
					Visit vis = new Visit(nl.item(i), level+1,"",nodeName,cnl.getLength(),0,setup);
					vis.visitNode();

					// virtualHostLevel is above 0 only after a virtualHost at level 1 or deeper in
					// this loop. The filled table is then filed in the enclosing table under
					// virtualHostTable_ plus its hostname value (virtualHostTable_null when there
					// is none), and the enclosing table is restored for the next siblings.
					if( virtualHostLevel > 0 ) {
						if( DEBUG ) { System.out.println( "END OF VIRTUALHOST" ); }
						virtualHostLevel = -1;
						oldSetup.put("virtualHostTable_"+h.get("hostname"),h);
						setup = oldSetup;
					}
				}

			} catch ( Exception e )
			{
				e.printStackTrace();
			}
			
			if( DEBUG ) {System.out.println("SETUP:"+setup ); }
			return virtualHostLevel;
		}

		public int visitHost() {
			return 0;
		}
	}

// -------------------------- ConfigDomParser  -------------------------
	public Document parserXML(File f) throws SAXException, IOException, ParserConfigurationException {
		if( DEBUG ) { System.out.println( "parserXML:"+f ); }

		// External general and parameter entities and external DTD loading are switched off before
		// the builder is made, so references in the document do not pull in other resources.
		// setFeature throws ParserConfigurationException if the factory lacks a feature.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no external entities or external DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		if( DEBUG ) { System.out.println( "dbf:"+dbf ); }

		if( DEBUG ) { System.out.println( "dbf.isValidating:"+dbf.isValidating() ); }

		DocumentBuilder db = dbf.newDocumentBuilder();
		if( DEBUG ) { System.out.println( "DocumentBuilder:"+db ); }

		if( DEBUG ) { System.out.println( "DocumentBuilder:"+db.isValidating() ); }

		Document doc = null;
		if( DEBUG ) { System.out.println( "Document:"+doc ); }

		// Parse failures propagate as SAXException or IOException to the calling constructor's
		// catch.
		doc = db.parse(f);
	
		if( DEBUG ) { System.out.println( "Document:"+doc ); }
		return doc;					// parse document
	}

// -------------------------- ConfigDomParser  -------------------------
	public Document parserXML(InputStream f) throws SAXException, IOException, ParserConfigurationException {
		// Same factory settings as the file variant, without debug output.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no external entities or external DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(f);					// parse document
	}

// -------------------------- ConfigDomParser  -------------------------
	public void setDebugLogInitialized(boolean val) {
	}

// -------------------------- ConfigDomParser  -------------------------
	public static void main(String s[]) {
			System.out.println( ConfigDomParser.version );
			System.out.println( "===========================================" );
			// The first argument is the configuration path and must be present; an empty string
			// falls back to test.xml.
			ConfigDomParser DP = new ConfigDomParser(s[0]);
			if( DEBUG ) { System.out.println( "Setup-Hashtable:" + DP.getSetup() ); }
	}

// -------------------------- ConfigDomParser  -------------------------
	public String getParm(String key) {
		if( DEBUG ) { System.out.println( "CDP0 key:"+key+":"+setup.get(key)); }
		// Concatenation turns a missing key into the text null rather than a null reference.
		return ""+setup.get(key);
	}

// -------------------------- ConfigDomParser  -------------------------
	public String getParm(String requestedHostname, String key) {
		if( DEBUG ) { System.out.println( "CDP-2 requestedHostname: "+requestedHostname+" key:"+key); }
		// Host tables sit in the global table under virtualHostTable_ plus the host name, as the
		// walker stores them.
		Hashtable hh = (Hashtable)setup.get("virtualHostTable_"+requestedHostname);
		if( DEBUG ) { System.out.println( "CDP-1 requestedHostname: "+requestedHostname+" key:"+key); }
		// There are three cases. If the host table has the key, its value is returned. If the
		// table exists without the key, the global value is returned, possibly as the text null.
		// If there is no table, the global value or the ERR0 text is returned.
		if( hh != null ) {
			if( DEBUG ) { System.out.println( "CDP1 using "+key+":"+hh.get(key)); }
			if( hh.get(key) != null ) {
				if( DEBUG ) { System.out.println( "CDP2 using "+key+":"+hh.get(key)); }
				return ""+hh.get(key);
			} else {
				if( DEBUG ) { System.out.println( "CDP-3 key:"+key+" NOT FOUND for virtualHost "+requestedHostname+" using default: "+setup.get(key)); }
				return ""+setup.get(key);
			}
		} else {
			if( DEBUG ) { System.out.println( "CDP-4 no hashtable for "+requestedHostname); }
		}
		if( DEBUG ) { System.out.println( "CDP5 using default:"+key+":"+setup.get(key)); }

		if( setup.get(key) != null ) {
			return ""+setup.get(key);
		}else{
			if( DEBUG ) { System.out.println( "CDP-6 MISSING KEY:"+key); }
			// Only a host with no table of its own, combined with a key missing from the global
			// entries, reaches this message.
			return "ERR0: missing XML-"+key;
		}
	}

// -------------------------- ConfigDomParser  -------------------------
	private Document doc = null;					// Declare Document.
	
}
