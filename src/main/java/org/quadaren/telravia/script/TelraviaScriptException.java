/*
 * Wraps an error raised while running a script: the message is prefixed with the package and
 * script names and the nested error's class and message, and the nested stack trace is printed
 * after its own.
 */
package org.quadaren.telravia.script;

import java.io.PrintStream;
import java.io.PrintWriter;

public class TelraviaScriptException extends Exception {
	TelraviaScript script;
	Throwable err;
	public TelraviaScriptException (TelraviaScript scr, Throwable error, String message) {
		super(message);
		err = error;
		script = scr;
	}
	
	/**
	 * For example, script "a" in package "lib" with no nested error and message "Boom" gives
	 * "lib/a: Boom".
	 */
	public String getMessage() {
		return (script == null ? "(unknown script)" :  script.getParent().toString() + "/" + script.toString()) +
			(	err==null ? ": " :
				" + Nested error [" + err.getClass().getName() + ": " + err.getMessage() + "]: "
			) +
			super.getMessage();
	}
	
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		s.println("-- Nested exception: ");
		if (err != null) err.printStackTrace(s);
		s.println("--");
	}
	
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		s.println("-- Nested exception: ");
		if (err != null) err.printStackTrace(s);
		s.println("--");
	}
}
