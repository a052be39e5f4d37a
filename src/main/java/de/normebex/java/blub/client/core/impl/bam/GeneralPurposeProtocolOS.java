package de.normebex.java.blub.client.core.impl.bam;

import de.normebex.java.blub.client.tools.Tools;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes each package as one text line: the entries as KEY=value joined by ',', then a line feed.
 */
public class GeneralPurposeProtocolOS extends FilterOutputStream {

	public GeneralPurposeProtocolOS(OutputStream out) {
		super(out);
	}

	/**
	 * The whole line goes to the target in a single write and is flushed, so lines written by
	 * several threads through a SynchronizedOutputStream never mix.
	 */
	public void writePackage(Map<String, Object> pack) throws IOException {
		byte[] line = (Tools.implode(pack.entrySet(), ",") + "\n").getBytes();
		out.write(line);
		out.flush();
	}
}
