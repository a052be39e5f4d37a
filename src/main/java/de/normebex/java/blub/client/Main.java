/*
 * Reads the command line, finds the config file and loads it through LoadConfig, which also starts
 * the core, then maps the result to a message and a process exit code. Options are handled in
 * order, and help, version and a successful schema print exit at once. Without -c the config is
 * looked up next to the jar or class directory. The bundled schema validates the config unless
 * --force is given.
 */
package de.normebex.java.blub.client;

import de.normebex.java.blub.client.tools.DebugLog;
import de.normebex.java.blub.client.tools.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Main {
	private static final String DEFAULT_CONF = "config.xml";
	private static final int ERROR_UNKOWN = -1;
	private static final int ERROR_CONFIG = -2;
	private static final int ERROR_SCHMEA = -3;

	private static final String VERSION = "$LastChangedRevision: 3260 $";
	private static final String USAGE = "usage: java -jar JBlub.jar [-c PATH] [-f, --force] [-h, --help]\n"
			+ "                           [-S, --print-scheme] [-v, --verbose] [-V, --version]\n";

	/**
	 * Both are set while reading options; force is read by init, and verbose by the error logging
	 * and, through isVerbose, by the running core.
	 */
	private static boolean verbose = false;
	private static boolean force = false;

	public static void main(String[] args) {
		int returnVal = 0;
		URL configURL = null;

		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if ("-h".equals(arg) || "--help".equals(arg)) {
				System.out.println(USAGE + "\n" + "  -c                       "
						+ "alternative location for config file - default is './" + DEFAULT_CONF + "'\n"
						+ "  -f, --force              forces the config to be loaded despite of possible invalidity\n"
						+ "  -h, --help               displays this\n"
						+ "  -S, --print-scheme       prints the internal XML scheme to stdout and exits\n"
						+ "  -v, --verbose            print logs verbose\n"
						+ "  -V, --version            prints the version and exits\n");
				System.exit(0);
			} else if ("-c".equals(arg) && i + 1 < args.length) {
				try {
					configURL = new File((args[++i])).toURI().toURL();
				} catch (MalformedURLException e) {
					System.err.println("ERROR: " + e.getMessage());
					// The loop keeps going, but the nonzero code later skips loading the config.
					returnVal = ERROR_CONFIG;
				}
			} else if ("-f".equals(arg) || "--force".equals(arg)) {
				force = true;
			} else if ("-S".equals(arg) || "--print-scheme".equals(arg)) {
				try {
					InputStream stream = Main.class.getResourceAsStream("documents/jblub.xsd");
					// The process exits only after echo succeeds; an IOException leaves the loop
					// running with the schema error code.
					Tools.echo(stream, System.out, Charset.forName("ASCII"), Charset.defaultCharset());
					System.exit(0);
				} catch (IOException e) {
					DebugLog.printError(e, verbose);
					returnVal = ERROR_SCHMEA;
				}
			} else if ("-V".equals(arg) || "--version".equals(arg)) {
				System.out.println("Current revision: " + VERSION.split(" ")[1]);
				System.exit(0);
			} else if ("-v".equals(arg) || "--verbose".equals(arg)) {
				verbose = true;
			} else {
				System.err.println("Unknown option " + arg);
				System.err.println(USAGE);
				System.exit(ERROR_UNKOWN);
			}
		}

		// Without -c, config.xml is expected beside the jar or class directory. For a location
		// decoded to /opt/x/JBlub.jar this gives /opt/x/config.xml. The location path is
		// URL-encoded, with '/' as separator on every system, hence the decode.
		if (configURL == null) {
			try {
				String absAsmPath = URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource()
						.getLocation().getPath(), "UTF-8");

				absAsmPath = absAsmPath.substring(0, absAsmPath.lastIndexOf('/') + 1);
				absAsmPath += DEFAULT_CONF;
				// The file's URL encodes again what the decode turned into plain text, e.g. spaces.
				configURL = new File(absAsmPath).toURI().toURL();
				File config = new File(configURL.toURI());

				// A missing file is reported with the config error code rather than handed to the
				// parser.
				if (!config.exists()) {
					returnVal = ERROR_CONFIG;
				}
			} catch (Exception e) {
				DebugLog.printError(e, verbose);
				returnVal = ERROR_CONFIG;
			}
		}

		if (returnVal == 0) {
			returnVal = init(configURL);
		}

		switch (returnVal) {
		case 0:
			break;
		case ERROR_SCHMEA:
			System.err.println("Cannot load schema file!");
			break;
		case ERROR_CONFIG:
			System.err.println("Cannot load config file!");
			break;
		default:
			System.err.println("Unknown error: " + returnVal);
			break;
		}

		System.exit(returnVal);
	}

	private static int init(URL config) {
		int code = 0;
		// Not a dry run: a successful load assembles and runs the core before load returns.
		LoadConfig loader = new LoadConfig(false);
		try {
			// With force set, no schema is passed, so the config is parsed without validation.
			loader.load(config, force ? null : Main.class.getResourceAsStream("documents/jblub.xsd"));
		} catch (MalformedURLException e) {
			System.err.println("Invalid URL to config.");
			code = ERROR_UNKOWN;
		} catch (SAXParseException e) {
			String msg = e.getMessage();
			int idx = msg.indexOf(':');
			// Drops the text up to and including the first colon, e.g. 'code: bad value' becomes '
			// bad value', then prints it as file:line:column: message with no trailing newline.
			if (idx != -1 && idx < msg.length()) {
				msg = msg.substring(idx + 1);
			}
			System.err.printf("%s:%d:%d: %s", config.getFile(), e.getLineNumber(), e.getColumnNumber(), msg);
			// Parse and validation errors give -1, which main reports as an unknown error.
			code = ERROR_UNKOWN;
		} catch (SAXException e) {
			DebugLog.printError(e, verbose);
			code = ERROR_CONFIG;
		} catch (ParserConfigurationException e) {
			DebugLog.printError(e, verbose);
			code = ERROR_CONFIG;
		} catch (IOException e) {
			DebugLog.printError(e, verbose);
			code = ERROR_CONFIG;
		}

		return code;
	}

	public static boolean isVerbose() {
		return verbose;
	}

}
