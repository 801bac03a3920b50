package org.quadaren.telravia.script;

/**
 * Thread for running scripts.
 */
public abstract class ScriptThread extends Thread {
	/**
	 * Sentinel compared by identity in getExitStatus. It is never thrown.
	 */
	public static final Throwable STILL_RUNNING = new Exception("[STILL_RUNNING]");
	
    public static ScriptThread create(TelraviaScript script, Runnable callback) throws Exception {
    	// Loaded by name, so missing Rhino surfaces as an exception from create instead of when
    	// this class loads.
    	Class cls = Class.forName("org.quadaren.telravia.script.ScriptThreadImpl");
    	return (ScriptThread) cls.getConstructor(TelraviaScript.class, Runnable.class).newInstance(script, callback);
    }
    
    /**
     * Get an exit status object from the last script.
     * - If the thread is still running, returns {@link #STILL_RUNNING}
     * - if no exception happened, returns null
     * - Otherwise, returns the exception that occured.
     */
    public abstract Throwable getExitStatus();    
    /**
     * Run a function with the given parameters inside the script.
     */
    public abstract void runFunction(String name, Object[] params);    
}
