package burger.pgfs;

import java.util.Hashtable;

// -------------------------- WWWGets  -------------------------
/**
 * The parameters of one web request as pgfs hands them to a function.
 * 
 ***************************************************************************************************/
public class WWWGets extends Hashtable {

// -------------------------- WWWGets  -------------------------
	/** value of the parameter, null if the request has none */
	public String get(String name) {
		return (String)super.get(name);
	}
}
