/*
 * Builds a read-only package of scripts, one per URL, each named after the last path segment with
 * ".js" removed.
 */
package org.quadaren.telravia.script;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

public class URLScriptPackage extends ScriptPackage {
	public URLScriptPackage(String packageName, URL...src) throws IOException {
		super(packageName);
		scripts = new Vector<TelraviaScript>();
		for (URL u : src) {
			String[] parts = u.toString().split("/");
			// For example, a URL ending in "/lib/util.js" gives the name "util".
			String fn = parts[parts.length-1].replaceFirst("\\.js", "");
			scripts.add(new TelraviaScript(this, u, fn, true));
		}		
	}
}
