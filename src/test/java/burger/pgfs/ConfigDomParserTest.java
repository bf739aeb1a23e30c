/*
 * Checks ConfigDomParser from two sides. First its main, run on a temporary file and on a name
 * that does not exist, with standard output captured. Then its lookups on an in-memory setup,
 * where a value under the matching virtualHost wins over the top-level one and a key found nowhere
 * yields an error text.
 */
package burger.pgfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

// -------------------------- ConfigDomParserTest  -------------------------
public class ConfigDomParserTest {

	/**
	 * One top-level key and one other, plus host h1 overriding only key, so the lookups can tell
	 * host, default and missing values apart.
	 */
	static final String XML = "<pgfs>\n\t<key>global</key>\n\t<other>default</other>\n"
		+"\t<virtualHost>\n\t\t<hostname>h1</hostname>\n\t\t<key>host</key>\n\t</virtualHost>\n</pgfs>\n";

// -------------------------- main -------------------------
	@Test
	public void mainReadsTheFileGivenAndTellsAMissingOne() throws Exception {
		File f = File.createTempFile("setup", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), XML.getBytes("UTF-8"));
		String out = runMain(f.getPath());
		assertTrue(out, out.contains(ConfigDomParser.version));
		assertTrue(out, out.contains("pgfconfig:"+f.getPath()));
		assertFalse(out, out.contains("Exception"));
		assertTrue(runMain("missing.xml").contains("Exception:java.io.FileNotFoundException"));
	}

	/**
	 * Captures what main prints; the finally puts the old stream back even if main throws, so
	 * later output is not lost.
	 */
	static String runMain(String file) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ConfigDomParser.main(new String[] { file });
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

// -------------------------- getParm -------------------------
	@Test
	public void virtualHostValueElseDefaultElseMissing() throws Exception {
		ConfigDomParser p = new ConfigDomParser(new ByteArrayInputStream(XML.getBytes("UTF-8")));
		assertEquals("host", p.getParm("h1", "key"));
		assertEquals("default", p.getParm("h1", "other"));
		assertEquals("global", p.getParm("unknown", "key"));
		assertEquals("global", p.getParm("key"));
		assertEquals("ERR0: missing XML-nokey", p.getParm("unknown", "nokey"));
		assertTrue(p.getXMLString().contains("<hostname>h1</hostname>"));
	}
}
