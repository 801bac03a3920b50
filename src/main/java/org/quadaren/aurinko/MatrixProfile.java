package org.quadaren.aurinko;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;

/**
 * Matrix configuration profile, stored in ".ledprofile" format: matrix size, color space, VRAM
 * size, HWseq support, connection type and optional firmware information and scripts.
 */
public class MatrixProfile implements Serializable {

	public static final int COL_GRAY = 0;
	public static final int COL_RGB = 1;
	public static final int COL_RGBW = 2;
	public static final int COL_RGBx = 3;
	public static final int COL_RG = 4;

	public static final String[] colorspaceNames = new String[]{
		"Grayscale", "RGB", "RGBW", "RGBx", "RG"
	};

	public MatrixProfile() {
	}

	/**
	 * Creates a profile without firmware information.
	 *
	 * @param width matrix width in pixels
	 * @param height matrix height in pixels
	 * @param colorspace color space (COL_* above)
	 * @param vram VRAM bytes available on matrix
	 * @param hwseq whether the hardware supports HWseq
	 * @param connection connection data
	 */
	public MatrixProfile(int width, int height, int colorspace, int vram, boolean hwseq, MatrixConnection connection) {
		this.width = width;
		this.height = height;
		this.colorspace = colorspace;
		this.vram = vram;
		this.hwseq = hwseq;
		this.connection = connection;
	}

	/**
	 * Creates a profile with firmware information.
	 *
	 * @param width as above
	 * @param height as above
	 * @param colorspace as above
	 * @param vram as above
	 * @param hwseq as above
	 * @param connection as above
	 * @param firmwareURL firmware image location
	 * @param firmwareInstructions human-readable instructions to prepare the device for a firmware
	 * update
	 */
	public MatrixProfile(int width, int height, int colorspace, int vram, boolean hwseq, MatrixConnection connection, String firmwareURL, String firmwareInstructions) {
		this.width = width;
		this.height = height;
		this.colorspace = colorspace;
		this.vram = vram;
		this.hwseq = hwseq;
		this.connection = connection;
		this.firmwareURL = firmwareURL;
		this.firmwareInstructions = firmwareInstructions;
	}

	/**
	 * Loads preconfigured profile
	 *
	 * @param is stream
	 * @throws Exception if something doesn't compute
	 */
	public MatrixProfile(InputStream is) throws Exception {
		load(is);
	}

	/**
	 * Loads preconfigured profile
	 *
	 * @param fnam file name
	 * @throws Exception if something doesn't compute
	 */
	public MatrixProfile(File fnam) throws Exception {
		name = fnam.getName();
		int idx = name.lastIndexOf('.');
		if (idx > -1) {
			name = name.substring(0, idx);
		}
		try (FileInputStream fis = new FileInputStream(fnam)) {
			load(fis);
		}
	}

	/**
	 * Loads preconfigured profile
	 *
	 * @param isr character input stream
	 * @throws Exception if something doesn't compute
	 */
	public MatrixProfile(InputStreamReader isr) throws Exception {
		load(isr);
	}

	/**
	 * Loads preconfigured profile
	 *
	 * @param config dictionary
	 * @throws Exception if something doesn't compute
	 */
	public MatrixProfile(HashMap<String, String> config) throws Exception {
		load(config);
	}

	/**
	 * Connects to hardware
	 *
	 * @return controller instance, or null for a local profile
	 * @throws IOException on connection problems
	 */
	public MatrixController connect() throws IOException {
		if (connection == null) {
			return null;
		}
		return new MatrixController(connection.connect(this), width, height, vram, hwseq);
	}

	/**
	 * Returns connection description string
	 *
	 * @return description
	 */
	public String getConnectionDescription() {
		return connection == null ? "Local" : connection.getDescription();
	}

	/**
	 * Gets connection
	 *
	 * @return connection, or null for a local profile
	 */
	public MatrixConnection getConnection() {
		return connection;
	}

	/**
	 * Loads from config dictionary
	 *
	 * @param config
	 * @throws Exception on... exception
	 */
	public void load(HashMap<String, String> config) throws Exception {
		width = Integer.parseInt(config.get("width"));
		height = Integer.parseInt(config.get("height"));
		colorspace = Integer.parseInt(config.get("colorspace"));
		vram = Integer.parseInt(config.get("vram"));
		hwseq = config.get("hwseq").equalsIgnoreCase("yes");

		firmwareURL = config.get("firmwareURL");
		if (firmwareURL!=null) {
			firmwareURL=firmwareURL.replaceAll("https://secure.ledmaker.example/","https://secure.my-webspace.at/");
		}
		
		firmwareInstructions = config.get("firmwareInstructions");

		String type = config.get("connection");
		// old class names are mapped onto the current package
		connection = type.equals("local") ? null : (MatrixConnection) Class.forName(type.replaceAll("ixtatro.BA", "org.quadaren.aurinko.Matrix")).getConstructor(HashMap.class).newInstance(config);
		
		for (String name : config.keySet()) {
			if (name.startsWith("script_")) {
				scripts.put(name.substring(7), config.get(name));
			}
		}
	}
	/**
	 * Loads preconfigured profile
	 *
	 * @param is stream
	 * @throws Exception if something doesn't compute
	 */
	public void load(InputStream is) throws Exception {
		load(new InputStreamReader(is, "UTF-8"));
	}

	/**
	 * Loads a preconfigured profile
	 *
	 * @param isr character input stream
	 * @throws Exception if an exception occurs
	 */
	public void load(InputStreamReader isr) throws Exception {
		BufferedReader br = new BufferedReader(isr);
		HashMap<String, String> config = new HashMap<String, String>();
		String line;
		while ((line = br.readLine()) != null) {
			int idx = line.indexOf("#");
			if (idx>0) {
				line=line.substring(0,idx);
			}
			line = line.trim();
			if (line.contains("=")) {
				String[] nv = line.split("=", 2);
				config.put(nv[0], nv[1].replaceAll("<\\\\n>", "\n").replaceAll("<hash>", "#"));
			}
		}
		load(config);
	}

	/**
	 * Saves the profile
	 *
	 * @param fnam output file
	 * @throws IOException
	 */
	public void save(File fnam) throws IOException {
		save(new FileOutputStream(fnam));
		name = fnam.getName();
		int idx = name.lastIndexOf('.');
		if (idx > -1) {
			name = name.substring(0, idx);
		}
	}

	/**
	 * Saves profile to a stream
	 *
	 * @param os destination stream
	 */
	public void save(OutputStream os) {
		try {
			save(new OutputStreamWriter(os, "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			throw new InternalError("No UTF-8 encoding!");
		}
	}

	/**
	 * Saves profile to a stream
	 *
	 * @param osw destination writer
	 */
	public void save(OutputStreamWriter osw) {
		PrintWriter pw = new PrintWriter(osw);
		pw.println("# Matrix configuration profile");
		pw.println("# generated on " + CPAFCommon.isodate.format(new Date()));
		HashMap<String, String> config = save();
		for (String key : config.keySet()) {
			// A '#' would start a comment when loading, so it is written as <hash>.
			pw.println(key + "=" + config.get(key).replaceAll("\n", "<\\\\n>").replaceAll("\r", "").replaceAll("#", "<hash>"));
		}
		pw.close();
	}

	/**
	 * Prepares configuration Map.
	 *
	 * @return configuration dictionary
	 */
	public HashMap<String, String> save() {
		HashMap<String, String> config = new HashMap<String, String>();

		config.put("width", Integer.toString(width));
		config.put("height", Integer.toString(height));
		config.put("colorspace", Integer.toString(colorspace));

		config.put("vram", Integer.toString(vram));
		config.put("hwseq", hwseq ? "yes" : "no");

		config.put("connection", connection == null ? "local" : connection.getClass().getName());
		if (firmwareURL != null) {
			config.put("firmwareURL", firmwareURL);
			if (firmwareInstructions != null) {
				config.put("firmwareInstructions", firmwareInstructions);
			}
		}
		if (connection != null) {
			connection.save(config);
		}

		for (String name : scripts.keySet()) {
			config.put("script_" + name, scripts.get(name));
		}

		return config;
	}
	// Data

	/**
	 * File suffix to use for saving profiles
	 */
	public static final String suffix = ".ledprofile";
	/**
	 * Optional profile name. Deduced from file name when loaded or saved.
	 */
	public String name;
	/**
	 * Matrix width in pixels
	 */
	public int width;
	/**
	 * Matrix height in pixels
	 */
	public int height;
	/**
	 * Matrix color space (one of COL_* above)
	 */
	public int colorspace;
	/**
	 * VRAM size
	 */
	public int vram;
	/**
	 * HWseq flag
	 */
	public boolean hwseq;
	/**
	 * Connection data, null for a local profile
	 */
	public MatrixConnection connection;
	/**
	 * Firmware image location (if this profile supports automated firmware updating)
	 */
	public String firmwareURL;
	/**
	 * Instructions for user to prepare his device for firmware updating (if profile supports it)
	 */
	public String firmwareInstructions;	/**
	 * Scripts for this specific connection type
	 */
	public HashMap<String,String> scripts=new HashMap<String, String>();
	// connection information

	/**
	 * Matrix connection type. Each implementation must have a constructor taking the properties
	 * written by {@link #save(HashMap)} as a HashMap.
	 */
	public static interface MatrixConnection extends Serializable {

		/**
		 * Connects to the matrix and returns a sending stream.
		 *
		 * @param info the profile requesting connection for detailed params
		 * @return opened output stream
		 * @throws IOException on broken connection
		 */
		OutputStream connect(MatrixProfile info) throws IOException;

		/**
		 * Saves relevant properties
		 *
		 * @param props properties to save info in
		 */
		void save(HashMap<String, String> props);

		/**
		 * Returns connection description as a readable single line string.
		 *
		 * @return description
		 */
		String getDescription();
	}

	/**
	 * Matrix connected via TCP socket
	 *
	 */
	public static class TCPConnection implements MatrixConnection {

		public String host;
		public int port;

		@Override
		public OutputStream connect(MatrixProfile info) throws IOException {
			Socket sock = new Socket();
			sock.setSoTimeout(10000);
			sock.connect(new InetSocketAddress(host, port), 5000);
			return sock.getOutputStream();
		}

		@Override
		public void save(HashMap<String, String> config) {
			config.put("tcp-host", host);
			config.put("tcp-port", Integer.toString(port));
		}

		public TCPConnection() {
		}

		public TCPConnection(String host, int port) {
			this.host = host;
			this.port = port;
		}

		public TCPConnection(HashMap<String, String> data) {
			host = data.get("tcp-host");
			port = Integer.parseInt(data.get("tcp-port"));
		}

		@Override
		public String getDescription() {
			return "NET: " + host + ":" + port;
		}
	}

	/**
	 * Matrix connected via ledbridge. ledbridge is run with the matrix size, the frame rate, the
	 * input filter and the output string given here.
	 *
	 */
	public static class BridgeConnection implements MatrixConnection {

		String inputfilter;
		String outputstr;
		int fps;

		/**
		 * Input filter pipeline
		 *
		 * @return string
		 */
		public String getInputFilter() {
			return inputfilter;
		}

		/**
		 * Output filter pipeline
		 *
		 * @return string
		 */
		public String getOutputFilter() {
			return outputstr;
		}

		/**
		 * Frame rate
		 *
		 * @return number
		 */
		public int getFPS() {
			return fps;
		}

		/**
		 * Ctor
		 *
		 * @param inFilter input filter
		 * @param outStr output pipeline
		 * @param framerate FPS of processed sequence
		 */
		public BridgeConnection(String inFilter, String outStr, int framerate) {
			inputfilter = inFilter;
			outputstr = outStr;
			fps = framerate;
		}

		Process openBridge(String inputData, MatrixProfile info) throws IOException {
			String lbnam;

			String lbcmd;

			lbnam = "/usr/local/bin/ledbridge";
			boolean insok = false;
			if (!new File(lbnam).exists()) {
				lbnam = "ledbridge";
			}

			// run once without arguments to check that this is the expected ledbridge
			Process pr = Runtime.getRuntime().exec(lbnam);
			BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("Karl Ostberg")) {
					insok = true;
				}
			}
			pr.destroy();
			if (!insok) {
				throw new IOException("Some kind of ledbridge was found but not recognized");
			}

			// eventually we're talking to ledbridge...
			lbcmd = lbnam + " -w " + info.width + " -h " + info.height + " -f " + fps + " -- " + inputfilter.trim() + " " + inputData + " -- " + outputstr.trim();
			System.out.println("exec: " + lbcmd);
			pr = Runtime.getRuntime().exec(lbcmd);

			boolean isrunning = false;
			StringBuffer erracc = new StringBuffer();
			br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			while ((line = br.readLine()) != null) {
				System.out.println("lb init: " + line);
				if (line.contains("Running")) {
					isrunning = true;
					break;
				} else {
					erracc.append(line);
					erracc.append("\n");
				}
			}
			if (!isrunning) {
				br = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
				while ((line = br.readLine()) != null) {
					erracc.append(line);
					erracc.append("\n");
				}
				throw new IOException("ledbridge failed:\n" + new String(erracc));
			} else {
				final BufferedReader reader = br;
				Thread t = new Thread() {

					@Override
					public void run() {
						try {
							String line;
							while ((line = reader.readLine()) != null) {
								System.out.println("lb: " + line);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};
				t.setDaemon(true);
				t.start();
			}
			return pr;
		}

		@Override
		public OutputStream connect(MatrixProfile info) throws IOException {
			return openBridge("Aurinko", info).getOutputStream();
		}

		@Override
		public void save(HashMap<String, String> config) {
			config.put("inputfilter", inputfilter);
			config.put("outputstr", outputstr);
			config.put("fps", "" + fps);
		}

		public BridgeConnection(HashMap<String, String> config) {
			inputfilter = config.get("inputfilter");
			outputstr = config.get("outputstr");
			fps = Integer.parseInt(config.get("fps"));
		}

		@Override
		public String getDescription() {
			return "ledbridge to " + outputstr;
		}
	}

	/**
	 * Target device is a file or device of some kind (or a fifo). It is possible to run some initial
	 * command before sending, for which the init string is used (and "device" will be substituted in
	 * for %dev%).
	 *
	 */
	public static class DeviceConnection implements MatrixConnection {

		public String device, init;

		@Override
		public OutputStream connect(MatrixProfile info) throws IOException {
			try {
				if (init != null && init.length() > 0) {
					Runtime.getRuntime().exec(init.replaceAll("%dev%", device)).waitFor();
				}
				return new FileOutputStream(device);
			} catch (InterruptedException ex) {
				throw new IOException("Interrupted process call");
			}
		}

		@Override
		public void save(HashMap<String, String> config) {
			config.put("device-name", device);
			config.put("device-init", init == null ? "" : init);
		}

		public DeviceConnection() {
		}

		public DeviceConnection(String device, String init) {
			this.device = device;
			this.init = init;
		}

		public DeviceConnection(HashMap<String, String> data) {
			device = data.get("device-name");
			init = data.get("device-init");
		}

		@Override
		public String getDescription() {
			return "Device: " + device;
		}
	}
	/**
	 * ledbridge connection that passes frames through a shared temporary file instead of a stream.
	 * Use {@link #openSHM(MatrixProfile)} instead of connect.
	 *
	 */
	public static class SHMBridgeConnection extends BridgeConnection {

		/**
		 * Ctor
		 *
		 * @param inFilter
		 * @param outStr
		 * @param framerate
		 */
		public SHMBridgeConnection(String inFilter, String outStr, int framerate) {
			super(inFilter, outStr, framerate);
		}

		@Override
		public OutputStream connect(MatrixProfile info) throws IOException {
			throw new IOException("Can't connect directly to a SHM connection");
		}

		/**
		 * Creates the shared file and starts ledbridge reading from it
		 *
		 * @param info
		 * @return handle to write frames to
		 */
		public SHMFile openSHM(MatrixProfile info) throws IOException {
			File shmFile = File.createTempFile("telravia", "bridgeshm");
			final RandomAccessFile raf = new RandomAccessFile(shmFile, "rw");
			raf.seek(0);
			raf.write(new byte[info.width * info.height * 4]);
			final Process pr;
			try {
				pr = openBridge("SHM " + shmFile.getAbsolutePath(), info);
			} catch (IOException ex) {
				raf.close();
				shmFile.delete();
				throw ex;
			}
			raf.seek(0);
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			} // and wait for init
			return new SHMFile() {
				@Override
				public void write(byte[] buf, int pos, int len) throws IOException {
					raf.seek(0);
					raf.write(buf, pos, len);
				}

				@Override
				public void close() {
					try {
						raf.close();
					} catch (Exception e) {
					}
					// stop ledbridge
					pr.destroy();
					try {
						Thread.sleep(100);
						pr.waitFor();
					} catch (Exception e) {
					}
					if (!shmFile.delete()) {
						shmFile.deleteOnExit();
					}
				}
			};
		}

		public SHMBridgeConnection(HashMap<String, String> config) {
			super(config);
		}

		@Override
		public String getDescription() {
			return "ledbridge (SHM) to " + outputstr;
		}
	}

	/**
	 * Handle to the shared file of an SHM bridge connection.
	 *
	 */
	public interface SHMFile {

		/**
		 * Writes a frame to the start of the shared file.
		 *
		 * @throws IOException
		 */
		void write(byte[] buf, int pos, int len) throws IOException;

		/**
		 * Cleanup
		 */
		void close();
	}
}
