package burger.pgfs;

// -------------------------- Debug  -------------------------
/**
 * Debug output of pgfs: each line with its category to standard output (the server's log).
 * 
 ***************************************************************************************************/
public class Debug {

// -------------------------- Debug  -------------------------
	/** Constructor for Debug-class: takes the setup as pgfs hands it */
	public Debug(ConfigDomParser setup) {
	}

// -------------------------- Debug  -------------------------
	public void println(String category, String text) {
		System.out.println( category+": "+text );
	}
}
