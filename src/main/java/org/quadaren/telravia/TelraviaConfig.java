/*
 * Creates the per-user settings directory under the home folder, seeds LED matrix profile files
 * into it, builds the three script packages and makes the `lib` subdirectory usable for Java
 * classes and native libraries. All of it runs once, in the static initializer, the first time the
 * class is touched, so `home` is set before any helper method below is reached. `getConfigDir`
 * creates subdirectories on demand and is used both by the initializer and by later callers. Any
 * failure during setup is printed and swallowed, so the class still loads and the script package
 * fields can stay null.
 */
package org.quadaren.telravia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.quadaren.aurinko.MatrixProfile;
import org.quadaren.telravia.script.FolderScriptPackage;
import org.quadaren.telravia.script.ScriptPackage;
import org.quadaren.telravia.script.URLScriptPackage;

/**
 * Holds the per-user settings directory (~/.telravia) and the three script packages. All setup runs
 * once, in the static initializer, when the class is first used.
 */
public class TelraviaConfig {
	public final static TelraviaConfig instance = new TelraviaConfig();
	private static File home;
	/**
	 * Both markers are far above any real index into the library path list, so setting `i` to
	 * either one ends the search loop. The check after the loop then tells the three outcomes
	 * apart.
	 */
	private final static int INSTALLED = 1000000000, UP_TO_DATE = 1000000001;
	
	/**
	 * The constructor is private, so `instance` is the only object ever created, and it carries no
	 * state.
	 */
	private TelraviaConfig() {}
	
	static {
		InputStream is = null;
		OutputStream os = null;
		byte[] buf = new byte[8192];
		try {
			home = new File(System.getProperty("user.home"), ".telravia");
			// `mkdir` returns true only when the directory did not exist before, so the default
			// profiles are written on the first run only. Later runs leave profiles the user has
			// edited alone.
			if (home.mkdir())
				makeDefaultProfiles();
			copyProfileIfMissing("LED-SwarmCube", "org/quadaren/telravia/profiles/SwarmCube.ledprofile");
			// Unlike the line above, this profile is also replaced when the file on disk was
			// modified before the fixed cutoff time.
			copyProfileIfOldOrMissing("Quarks", "org/quadaren/telravia/profiles/Quarks.ledprofile", 1561401598000L);

			userLibs = new FolderScriptPackage(getConfigDir("libraries"), "User Libraries");
			systemLibs = new URLScriptPackage("System Libraries", Main.class.getClassLoader().getResource("org/quadaren/telravia/script/system.js"));
			globalScripts = new FolderScriptPackage(getConfigDir("scripts"), "Globals");
			
			File libdir = new File(home, "lib");
			// addURL is protected on URLClassLoader, so it is reached through reflection to put
			// ~/.telravia/lib on the system class path. Any failure, such as a JVM that refuses the
			// access, is ignored and startup goes on.
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
			try {
				method.setAccessible(true);
				method.invoke(ClassLoader.getSystemClassLoader(), new Object[]{libdir.toURI().toURL()});
			} catch (Exception e) {}
			
			String lst = System.getProperty("java.library.path");
			String[] allcp;
			// A `;` in the path means a Windows-style list; otherwise the entries are split on the
			// Unix `:` separator.
			if (lst.contains(";"))
				allcp = lst.split(";");
			else
				allcp = lst.split(":");
			
			boolean gotlibdirinpath = false;
			// If `lib` is already one of the native search paths, nothing needs to be copied.
			for (String f : allcp) if (new File(f).equals(libdir)) {
				gotlibdirinpath = true;
				break;
			}
			
			// Copy native libraries into the first writable library path entry.
			// i = INSTALLED marks a successful install, i = UP_TO_DATE an up-to-date copy.
			if (!gotlibdirinpath && libdir.exists())
				for (File f : libdir.listFiles()) {
					int i;
					// The entry `.` is skipped, so libraries are not copied into whatever the
					// current working directory is.
					for (i = 0; i < allcp.length; i++) if (!allcp[i].equals(".")) {
						File targ = new File(allcp[i], f.getName());
						// After this, `i++` makes `i` equal to UP_TO_DATE + 1, so the loop stops
						// and no message is printed for this file.
						if (targ.exists() && targ.length() == f.length() && targ.lastModified() >= f.lastModified()) {
							// Target has the same size and is not older, nothing to do
							i = UP_TO_DATE;
						} else {
							System.out.println("Trying to install " + f + " into " + allcp[i]);
							try {
								os = new FileOutputStream(targ);
								is = new FileInputStream(f);
								int num;
								while ((num = is.read(buf)) > 0) os.write(buf, 0, num);
								os.close();
								is.close();
								i = INSTALLED;
								break;
							} catch (Exception ex) {
								System.out.println("Can't copy because: " + ex.getClass() + " - " + ex.getMessage());
							}
						}
					}
					// Worked cases: after a copy, `break` leaves `i` at INSTALLED, which is below
					// UP_TO_DATE, so "installed!" is printed. If every entry failed, `i` ends at
					// `allcp.length`, which is also below UP_TO_DATE, so "INSTALL FAILED" is
					// printed. An up-to-date file leaves `i` above UP_TO_DATE and prints nothing.
					if (i < UP_TO_DATE)
						if (i == INSTALLED) System.out.println(f + " installed!");
						else System.out.println(f + " INSTALL FAILED");
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * The method is empty on purpose: calling it forces the static initializer to run at a moment
	 * the caller chooses.
	 */
	public static void ensureLoaded() {
	}
	/**
	 * This initializer follows the static block in source order, so it runs after directory setup
	 * has finished.
	 */
	public final static String imgURL = Main.class.getClassLoader().getResource("org/quadaren/telravia/img").toString();
	public static ScriptPackage userLibs, systemLibs, globalScripts;
	/**
	 * Writes six profile files into the profiles directory. They differ in matrix size and
	 * connection type, and one has no connection at all. Throws if any target file cannot be
	 * opened.
	 */
	public static void makeDefaultProfiles() throws FileNotFoundException {
		File profiledir = getConfigDir("profiles");
		(new MatrixProfile(6, 10, 0, 0, false, new MatrixProfile.TCPConnection("10.0.254.240", 54368))).save(new FileOutputStream(new File(profiledir,"Salgonom.ledprofile")));
		(new MatrixProfile(6, 4, 1, 0, false, new MatrixProfile.DeviceConnection("/dev/ttyUSB0", "stty 9600 < /dev/ttyUSB0"))).save(new FileOutputStream(new File(profiledir,"Moodypad.ledprofile")));
		(new MatrixProfile(15, 10, 1, 0, false, null)).save(new FileOutputStream(new File(profiledir,"Transparent Lo-Res LEDs" + "Mob.ledprofile")));
		(new MatrixProfile(48, 64, 1, 0, false, new MatrixProfile.BridgeConnection("", "T9", 30))).save(new FileOutputStream(new File(profiledir,"Portrait Hi-Res LEDs" + "Mob.ledprofile")));
		(new MatrixProfile(64, 48, 1, 0, false, new MatrixProfile.BridgeConnection("", "Rotate 90 T9", 30))).save(new FileOutputStream(new File(profiledir,"Landscape Hi-Res LEDs" + "Mob.ledprofile")));
		MatrixProfile profile = new MatrixProfile(16, 16, 4, 0, false, new MatrixProfile.BridgeConnection("", "Bobo", 10),
			"https://downloads.example/svn/ledtools/bobo/bobo.hex",
			"<ol>" +
				"<li>Disconnect the battery and USB-Cable from your bobogadgetto</li>" +
				"<li>Place a jumper cable (or anything conductive you can think of)"+
					"<br>across the outermost pins of the 5-pin plug on the device.</li>" +
				"<li>Connect the battery and wait a second</li>" +
				"<li>Now connect the Bobogadgetto to your PC</li>" +
				"<li>Wait until the device is recongnized - Linux and Mac OS X need about one or two seconds," +
					"<br>on windows you have to wait longer (up to 10 seconds)</li>" +
				"<li>Hit the Start button to update the firmware</li>" +
				"<li>Once you are done unplug everything again and remove the jumper cable."+
					"<br>If something when wrong, start from the top</li>" +
			"</ol>" +
			"<img src=\"img://bobofirmwareupdate.jpg\" />");
		// The stored script looks up the controller and shows an alert if it is missing. Otherwise
		// it sends vendor request 0x21, flushes, and waits one second before confirming.
		profile.scripts.put("Store current frame",
			"/** Script to upload the current frame to the EEPROM */\n\n" +
			
			"var ctl = getController();\n" +
			"if(ctl == null) {\n" +
			"	alert(\"Your Bobogadgetto was not found. Please check the USB-cable and click the \\\"Connect\\\" button in the Telravia-mainwindow\");\n" +
			"} else {\n" +
			"	ctl.sendVendorRequest(0x21);	// VREQ_BOBO_STORE_FRAME\n" +
			"	ctl.flush();\n" +
			"	sleep(1000);\n" +
			"	alert(\"Image uploaded\");\n" +
			"}");
		profile.save(new FileOutputStream(new File(profiledir, "Bobogadgetto.ledprofile")));
	}
	/**
	 * An age of 0 makes any existing file count as current, because every modification time is at
	 * least 0.
	 */
	public static void copyProfileIfMissing(String name, String res) {
		copyProfileIfOldOrMissing(name, res, 0);
	}
	public static void copyProfileIfOldOrMissing(String name, String res, long age) {
		File f = new File(getConfigDir("profiles"), name + ".ledprofile");
		// Example: a file modified before `age` fails this test and is overwritten from the
		// bundled resource, as is a missing file.
		if (f.exists() && f.lastModified() >= age) return;
		
		InputStream is = null;
		OutputStream os = null;
		System.out.println("Installing profile " + name + (f.exists() ? ", installed is out of date" : ""));
		try {
			is = TelraviaConfig.class.getClassLoader().getResourceAsStream(res);
			os = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			int i;
			while ((i = is.read(buf)) > 0) os.write(buf, 0, i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Each stream is closed in its own try, so one that is null because opening failed does
		// not stop the other from closing.
		try {is.close();} catch (Exception ex) {}
		try {os.close();} catch (Exception ex) {}
		// Stamps the copy with the cutoff time itself, so it passes the age test on later runs.
		if (age > 0) f.setLastModified(age);
	}
	/**
	 * `mkdir` creates one level only and its result is ignored, so an existing directory is simply
	 * returned. This relies on `home` already existing.
	 */
	public static File getConfigDir(String name) {
		File f = new File(home, name);
		f.mkdir();
		return f;
	}
	public static File getFirmwareDir() {
		return getConfigDir("firmware");
	}
	/**
	 * Unlike `getConfigDir`, this creates nothing; it only resolves a name under `home`.
	 */
	public static File getConfigFile(String name) {
		return new File(home, name);
	}
}
