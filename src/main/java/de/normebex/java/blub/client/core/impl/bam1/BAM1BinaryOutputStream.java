package de.normebex.java.blub.client.core.impl.bam1;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.tools.FastMath;
import de.normebex.java.blub.client.tools.Tools;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * This class abstracts the encoding and writing of a BTScanner log entry into a Base64 encoded
 * BlueAir Multiplexing (BAM) stream. Each package is written as '$', its Base64 encoding and a line feed.
 * <br><br>
 * The start package is composed as follows:
 * <ul>
 * <li>header                         3 bytes {VERSION_N_STATE, 0, 1}</li>
 * <li>MAC UAP                        3 bytes</li>
 * <li>LAP hash                       MD5</li>
 * <li>reserved                       1 byte</li>
 * <li>timestamp                      8 bytes (long)</li>
 * <li>access mode                    1 byte</li>
 * <li>service class                  2 bytes</li>
 * <li>Bluetooth device class         3 bytes</li>
 * <li>latitude                       4 bytes (*1E6, int)</li>
 * <li>longitude                      4 bytes (*1E6, int)</li>
 * </ul>
 *
 * The end package is composed as follows:
 * <ul>
 * <li>header                         3 bytes {VERSION_N_STATE, 0, 1}</li>
 * <li>MAC UAP                        3 bytes</li>
 * <li>LAP hash                       MD5</li>
 * <li>meta byte                      1 byte {0x80 | #Bytes(mean time delta) &lt;&lt; 2 | #Bytes(delta stop)}</li>
 * <li>number of detections           2 bytes</li>
 * <li>mean time delta                #Bytes(mean time delta)+1 bytes</li>
 * <li>delta stop                     #Bytes(delta stop)+1 bytes</li>
 * </ul>
 */
public class BAM1BinaryOutputStream extends FilterOutputStream {

    /**
     * Mapping of package size minus {@code MIN_PAK_SIZE} (array index) to the Base64 encoded size.
     */
    private static final int[] OUT_BUFFER_SIZE_TABLE;
    /**
     * A start package is 45 bytes: 3 header + 3 UAP + 16 MD5 + 1 reserved + 8 time + 1 access mode
     * + 2 service class + 3 device class + 4 + 4 coordinates.
     */
    private static final int MIN_PAK_SIZE = 27;
    private static final int MAX_PAK_SIZE = 45;
    static {
	// There is one entry per package size from 27 to 45, so 19 entries. The index is the size
	// minus 27.
	OUT_BUFFER_SIZE_TABLE = new int[(MAX_PAK_SIZE-MIN_PAK_SIZE)+1];

	for (int i=0; i<OUT_BUFFER_SIZE_TABLE.length; i++) {
	    OUT_BUFFER_SIZE_TABLE[i] = Tools.getBase64Length(MIN_PAK_SIZE+i);
	}

    }

    private final byte[] HEADER = new byte[3]; //package header, the first byte holds version and state
    private final byte[] OUT_BUFFER;
    private final ByteBuffer BUF;

    /**
     * Constructs a new instance of {@code BAM1BinaryOutputStream} with the
     * specified target stream.
     *
     * @param out the target output stream for Base64 encoded data
     * @param isMobile sets the lowest bit of the version/state header byte
     */
    public BAM1BinaryOutputStream(final OutputStream out, boolean isMobile) {
	super(out);

	    // Both buffers are allocated once and reused for every package. OUT_BUFFER uses the entry
	    // at index 17, which is a 44-byte package. BUF holds at most 45 bytes.
	    OUT_BUFFER = new byte[OUT_BUFFER_SIZE_TABLE[MAX_PAK_SIZE-MIN_PAK_SIZE-1]];
	    BUF = ByteBuffer.allocate(MAX_PAK_SIZE);

	// The first header byte is 0xb0, or 0xb1 when mobile. The second byte stays 0 and the third is
	// 1.
	HEADER[0] = (byte)(0xb0 | ((isMobile ? 1:0)));
	HEADER[2] = 1;
    }

    public void writeStartPackage(final int lat_e6, final int lon_e6, final IData detectedMAC)
    throws IOException
    {
	try {

	    int bt_class = detectedMAC.getInt(InternalValue.BT_CLASS);
	    long mac = detectedMAC.getLong(InternalValue.MAC);

	    //split mac into UAP and LAP
	    int mac_uap = (int)(mac >>> 24);
	    // These are bits 24 to 47 of the MAC, most significant byte first.
	    byte []mac_uap_split = new byte[]{
		    (byte)(mac_uap >> 16), (byte)(mac_uap >> 8), (byte)mac_uap
	    };

	    //generate MD5 of LAP
	    int mac_lap = ((int)mac) & 0x00ffffff;
	    // The low 24 bits of the MAC are hashed as three bytes, high byte first.
	    byte []mac_lap_hash = Tools.hash("MD5", new byte[]{
		    (byte)(mac_lap >> 16), (byte)(mac_lap >> 8), (byte)mac_lap
		});

	    //reset bytebuffer
	    BUF.clear();
	    // The order of these puts is the wire layout given in the class comment. ByteBuffer writes
	    // multi-byte values big-endian.
	    BUF.put(HEADER);
	    BUF.put(mac_uap_split);
	    BUF.put(mac_lap_hash);
	    BUF.put((byte) 0x00); // reserved (for start meta_type byte)
	    BUF.putLong(detectedMAC.getLong(InternalValue.TIME));
	    BUF.put((byte) 0x00); // FIXME 0X00: accessMode
	    BUF.putShort((short) 0x0000); // FIXME 0X0000: service class
	    // The low 24 bits of bt_class are written as three bytes, high byte first.
	    BUF.put((byte)(bt_class >>> 16)); //u1b1 = MajClass
	    BUF.putShort((short)bt_class); //u1b2|u1b3 = DevClass|MinClass
	    BUF.putInt(lat_e6);
	    BUF.putInt(lon_e6);

	    this.writePackage();

	} catch (NoSuchFieldException nsfe) {

	    // A missing field leaves this package unwritten, and the caller gets no exception.
	    nsfe.printStackTrace();
	}

    }

    public void writeEndPackage(final List<IData> detectionHistory)
    throws IOException
    {
	try {

	    // The list must not be empty. Its first entry gives the MAC and the start time, and its
	    // last entry gives the stop time.
	    IData detectedMAC = detectionHistory.get(0);
	    int numDetections = detectionHistory.size();
	    long mac = detectedMAC.getLong(InternalValue.MAC);

	    //split mac into UAP and LAP
	    int mac_uap = (int)(mac >>> 24);
	    byte []mac_uap_split = new byte[]{
		    (byte)(mac_uap >> 16), (byte)(mac_uap >> 8), (byte)mac_uap
		};

	    //generate MD5 of LAP
	    int mac_lap = ((int)mac) & 0x00ffffff;
	    byte []mac_lap_hash = Tools.hash("MD5", new byte[]{
		    (byte)(mac_lap >> 16), (byte)(mac_lap >> 8), (byte)mac_lap
	    });

	    long firstDetection = detectedMAC.getLong(InternalValue.TIME);
	    long lastDetection = detectionHistory.get(numDetections-1).getLong(InternalValue.TIME);
	    int deltaStop = (int)(lastDetection-firstDetection);

	    // This is the mean over all detections, with the first one adding a delta of 0. Example:
	    // times 100, 110, 130 give (0+10+30)/3 = 13.
	    long deltaMeanTime = 0;
	    for (int i=1; i<numDetections; i++) {
		long delta_time = detectionHistory.get(i).getLong(InternalValue.TIME)-firstDetection;
		deltaMeanTime += delta_time;
	    }
	    deltaMeanTime /= numDetections;
	    //FIXME encode in x * 8bit mit variablem x
	    int numBytesDeltaMeanTime = ((deltaMeanTime == 0 ? 1 : FastMath.ceiling_log2((int) deltaMeanTime))-1)/8 +1;
	    // A delta of 0 is treated as a log of 1, giving (1-1)/8+1 = 1.
	    int numBytesDeltaStop = ((deltaStop == 0 ? 1 : FastMath.ceiling_log2(deltaStop))-1)/8 +1;

	    BUF.clear();
	    BUF.put(HEADER);
	    BUF.put(mac_uap_split);
	    BUF.put(mac_lap_hash);
	    // Bit 7 is always set. The stop count is not shifted, so it must stay below 4 to keep out
	    // of the mean-time bits.
	    BUF.put((byte)(0x80 | ((numBytesDeltaMeanTime << 2) | (numBytesDeltaStop))));
	    // Only the low 16 bits of the count are sent.
	    BUF.putShort((short)numDetections);

	    // This writes numBytes+1 bytes, high byte first: for numBytes 1 that is bits 8-15, then
	    // bits 0-7.
	    for (int i=(numBytesDeltaMeanTime* 8); i>=0; i-=8)
		BUF.put((byte)(deltaMeanTime >>> i));
	    for (int i=(numBytesDeltaStop*8); i>=0; i-=8)
		BUF.put((byte)(deltaStop >>> i));


	    this.writePackage();

	} catch (NoSuchFieldException nsfe) {

	    nsfe.printStackTrace();
	}

    }

    private void writePackage()
    throws IOException
    {
	// After flip the limit is the package length, which must lie between 27 and 45 or the table
	// lookup fails.
	BUF.flip();
	final int limit = BUF.limit();

	final byte []backedArray = BUF.array();
	final int out_size = OUT_BUFFER_SIZE_TABLE[limit-MIN_PAK_SIZE];

	Tools.encodeBase64(backedArray, 0, limit, OUT_BUFFER);

	this.write('$');
	// Only the encoded length for this package size is sent, not the whole OUT_BUFFER.
	this.write(OUT_BUFFER, 0, out_size);
	this.write('\n');
    }

}
