/*
 * Checks how sensor and location inputs are read: CSV decoding with bad lines, extra columns, line
 * ends and empty fields, NMEA fixes, and resources given as files, host:port sockets, http and
 * file URLs. Most tests go through Jobs.run and compare the TIME entries of the written packages.
 * Others build a DataInputStream or a format directly and read decoded values through
 * InternalValue keys.
 */
package de.normebex.java.blub.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.model.impl.CSVFormatFactory;
import de.normebex.java.blub.client.model.impl.DataFactory;
import de.normebex.java.blub.client.model.impl.DataInputStream;
import de.normebex.java.blub.client.model.impl.ParserField;
import de.normebex.java.blub.client.model.impl.ResourceFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * Reading the inputs: CSV and NMEA decoding, files, TCP peers and URLs.
 */
class InputJobsTest {

	@TempDir
	Path dir;

	/**
	 * Two records of two MACs, whose packages carry TIME 1000 and 1100.
	 */
	private static final String RECORDS = "1000,00:11:22:33:44:55,5a020c\n1100,66:11:22:33:44:55,5a020c\n";

	private static String sensor(String res) {
		return Jobs.csvSensor(res, "time_millis", "mac", "bt_class");
	}

	/**
	 * Reduces each package line to its TIME entry, so order and count can be compared as a list.
	 */
	private static List<String> times(List<String> lines) {
		return lines.stream().map(line -> Jobs.pack(line).get("TIME")).collect(Collectors.toList());
	}

	@Test
	void csvFileGivesOnePackagePerRecordDespiteExtraColumnsAndBadLines() throws Exception {
		// The first line's time and MAC cannot be parsed, so it must give no package, and the
		// expected list holds only the 100 good times.
		StringBuilder records = new StringBuilder("garbage,not-a-mac,5a020c,-70,x\n");
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			records.append(1000 + i).append(",00:11:22:33:44:55,5a020c,-70,extra\n");
			expected.add(String.valueOf(1000 + i));
		}
		Path file = Files.writeString(dir.resolve("sensor.csv"), records);
		Path out = dir.resolve("out.txt");
		// The format declares four columns ending in "ignore" while each line has five, so
		// trailing extra columns must not spoil a record; standard input stays empty.
		Jobs.run(dir, Jobs.config("", Jobs.FIXED + Jobs.csvSensor(file.toString(), "time_millis", "mac", "bt_class", "ignore"),
				Jobs.resource(out)), "");
		assertEquals(expected, times(Jobs.lines(out)));
	}

	@Test
	void nmeaLocationSetsTheLastGoodFix() throws Exception {
		// Positions are degrees and minutes, so 5100.000 N and 01400.000 E are 51 and 14 degrees;
		// the expected values below are those of the fourth sentence, so the fifth is not taken as
		// a fix.
		Path gps = Files.writeString(dir.resolve("gps.nmea"),
				"$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W,A*07\r\n"
						+ "$GPGGA,123520,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*4D\r\n"
						+ "$GPRMC,123521,A,4900.000,N,01200.000,E,010.0,090.0,230394,003.1,W,A*04\r\n"
						// a time with one digit after the point
						+ "$GPRMC,123521.5,A,5100.000,N,01400.000,E,010.0,090.0,230394,003.1,W,A*10\r\n"
						+ "$GPRMC,123522,A,5000.000,S,01300.000,W,005.0,180.0,230394,003.1,W,A*00\r\n");
		Path out = dir.resolve("out.txt");
		String location = "<location><device><resource res=\"" + gps + "\"/><struct-nmea/></device></location>";
		// The records arrive on standard input 300 ms after loading starts, so the NMEA file has
		// been read by then and the second package carries the latest fix.
		Jobs.run(dir, Jobs.config("", location + sensor("-"), Jobs.resource(out)), RECORDS);
		List<String> lines = Jobs.lines(out);
		assertEquals(2, lines.size());
		Map<String, String> pack = Jobs.pack(lines.get(1));
		assertEquals("51000000", pack.get("LATITUDE_E6"));
		assertEquals("14000000", pack.get("LONGITUDE_E6"));
		// 10 knots are 18.52 km/h
		assertEquals("18.0", pack.get("VELOCITY"));
		assertEquals("90.0", pack.get("BEARING"));

		IWritableData data = DataFactory.getDefaultImpl(IData.Type.LOCATION);
		// The bearing callback parses the five bytes of "-12.5" directly into the record, and a
		// negative bearing is kept as is.
		assertTrue(ParserField.NMEA_BEARING.getCallback().readEntity(null, data, "-12.5".getBytes(), 0, 5));
		assertEquals(-12.5, data.getDouble(InternalValue.BEARING));
	}

	@Test
	void tcpSensorToTcpOutput() throws Exception {
		// Two loopback listeners on free ports with a backlog of one: the sensor connects to the
		// first to read records, the output connects to the second to send packages.
		try (ServerSocket scanner = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread feeder = new Thread(() -> {
				try (Socket socket = scanner.accept()) {
					// The pause lets the fixed location be read first; closing the socket then
					// ends the sensor input, so the run can finish.
					Thread.sleep(300);
					socket.getOutputStream().write(RECORDS.getBytes());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			feeder.start();
			Jobs.run(dir, Jobs.config("", Jobs.FIXED + sensor("127.0.0.1:" + scanner.getLocalPort()),
					"<resource res=\"127.0.0.1:" + peer.getLocalPort() + "\"/>"), "");
			feeder.join();
			// The core's connection waits in the backlog until this accept, and its first two
			// lines are the two packages.
			try (Socket socket = peer.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				assertEquals(List.of("1000", "1100"), times(List.of(in.readLine(), in.readLine())));
			}
		}
	}

	@Test
	void httpUrlSensorAndOutput() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/sensor.csv", exchange -> {
			// The fixed Content-Length equals the character count because the records are ASCII.
			exchange.sendResponseHeaders(200, RECORDS.length());
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(RECORDS.getBytes());
			}
		});
		BlockingQueue<String> posted = new LinkedBlockingQueue<>();
		// Records the request method and then each body line as it arrives, so the lines can be
		// checked while the POST body is still open.
		server.createContext("/packages", exchange -> {
			posted.add(exchange.getRequestMethod());
			BufferedReader body = new BufferedReader(new InputStreamReader(exchange.getRequestBody()));
			for (String line; (line = body.readLine()) != null;)
				posted.add(line);
		});
		// the handler of the never-ending POST body must not block the one of the sensor's GET
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		try {
			Path out = dir.resolve("out.txt");
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			Jobs.run(dir, Jobs.config("", Jobs.FIXED + sensor(url + "/sensor.csv"),
					Jobs.resource(out) + "<resource res=\"" + url + "/packages\"/>"), "");
			assertEquals(List.of("1000", "1100"), times(Jobs.lines(out)));
			// Polling with a timeout makes a missing POST fail the test instead of hanging it.
			assertEquals("POST", posted.poll(10, TimeUnit.SECONDS));
			assertEquals(List.of("1000", "1100"),
					times(List.of(posted.poll(10, TimeUnit.SECONDS), posted.poll(10, TimeUnit.SECONDS))));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void fileUrlSensorAndOutputBesideTheJar() throws Exception {
		Path file = Files.writeString(dir.resolve("sensor.csv"), RECORDS);
		// The folder holding Main's classes; the output "./jobs-out.txt" is expected there, not in
		// the working directory.
		Path beside = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("jobs-out.txt");
		// The space becomes %20 in the file URI, and the output must still land in the file "my
		// out.txt".
		Path spaced = dir.resolve("my out.txt");
		try {
			Jobs.run(dir, Jobs.config("", Jobs.FIXED + sensor(file.toUri().toString()), "<resource res=\"./jobs-out.txt\"/>"
					+ "<resource res=\"" + spaced.toUri() + "\"/>"), "");
			assertEquals(List.of("1000", "1100"), times(Jobs.lines(beside)));
			assertEquals(List.of("1000", "1100"), times(Jobs.lines(spaced)));
		} finally {
			// The file beside the classes lies outside the temporary folder, so it is removed
			// here.
			Files.deleteIfExists(beside);
		}
		// a drive path is absolute, not relative to the jar's folder
		assertTrue(ResourceFactory.getInstance("c:\\data\\sensor.csv").toString().contains(": file:/c:/data/sensor.csv "));
	}

	/**
	 * The records of the texts, each text one read of the stream.
	 */
	private static List<Long> read(String... texts) throws Exception {
		List<InputStream> chunks = new ArrayList<>();
		for (String text : texts)
			chunks.add(new ByteArrayInputStream(text.getBytes()));
		// Each text is its own stream in the sequence, so a line split across two texts is split
		// across two reads.
		DataInputStream in = new DataInputStream(IData.Type.SENSOR, new SequenceInputStream(Collections.enumeration(chunks)),
				new CSVFormatFactory().append("time_millis").append("mac").append("bt_class").create(IData.Type.SENSOR));
		List<Long> times = new ArrayList<>();
		// readData gives null once the stream is used up, which ends the loop.
		for (IWritableData data; (data = in.readData(null)) != null;) {
			assertEquals(0x5a020c, data.getInt(InternalValue.BT_CLASS));
			times.add(data.getLong(InternalValue.TIME));
		}
		return times;
	}

	@Test
	void csvLineEnds() throws Exception {
		assertEquals(List.of(1L, 2L), read("1,00:11:22:33:44:55,5a020c\r\n2,00:11:22:33:44:55,5a020c\r\n"));
		// The first line lacks the bt_class column, so only the second record comes through.
		assertEquals(List.of(2L), read("1,00:11:22:33:44:55\n2,00:11:22:33:44:55,5a020c\n"));
		// A last line without a line end still counts once the stream ends.
		assertEquals(List.of(1L, 2L), read("1,00:11:22:33:44:55,5a020c\n2,00:11:22:33:44:55,5a020c"));
		// CR and LF in two reads end the line as in one
		assertEquals(List.of(1L, 2L), read("1,00:11:22:33:44:55,5a020c\r", "\n2,00:11:22:33:44:55,5a020c\r\n"));
	}

	@Test
	void csvEmptyFieldBetweenTabsStaysInItsColumn() throws Exception {
		// The empty status field between two tabs must stay a field, so the MAC is still read from
		// the third column.
		byte[] line = "1\t\t00:11:22:33:44:55\t5a020c\n".getBytes();
		IWritableData record = DataFactory.getDefaultImpl(IData.Type.SENSOR);
		assertTrue(new CSVFormatFactory().delim((byte) '\t').append("time_millis").append("status").append("mac")
				.append("bt_class").create(IData.Type.SENSOR).decode(null, line, 0, line.length, record).isDataValid());
		assertEquals("", record.getString(InternalValue.STATUS));
		// The six MAC bytes are packed into one long, 0x001122334455.
		assertEquals(0x001122334455L, record.getLong(InternalValue.MAC));
	}

	@Test
	void readErrorEndsTheInput() {
		// A stream that fails on every read.
		DataInputStream in = new DataInputStream(IData.Type.SENSOR, new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("device gone");
			}
		}, new CSVFormatFactory().append("time_millis").create(IData.Type.SENSOR));
		// The read error is not thrown to the caller: readData gives null and the input reports
		// itself as no longer available.
		assertNull(in.readData(null));
		assertFalse(in.isAvailable());
	}

	@Test
	void fixedLocationOutOfRangeRefusesTheConfig() throws Exception {
		// A latitude of 95 lies beyond 90 degrees, so loading must fail with a SAXException naming
		// the geolocation.
		String xml = Jobs.config("", Jobs.FIXED.replace("52.5", "95"), "");
		SAXException e = assertThrows(SAXException.class, () -> Jobs.run(dir, xml, ""));
		assertTrue(e.getMessage().contains("Invalid geolocation"), e.getMessage());
	}
}
