package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IConverterCallback;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.InternalValue;

/**
 * Callbacks to be registered to a parser field.
 */
public enum ParserField {
    // <editor-fold defaultstate="collapsed" desc="ENUM CSV">

    IGNORE(new CSVCallbacks.ENTITY_NULL(), "ignore"),
    /**
     * Field type for IDs.
     */
    ID(new CSVCallbacks.ENTITY_INT(InternalValue.ID), "id"),
    /**
     * Field type for status string.
     */
    STATUS(new CSVCallbacks.ENTITY_CHARS(InternalValue.STATUS), "status"),
    /**
     * Field for timestamps in seconds (epoch).
     */
    TIME_SECONDS(new CSVCallbacks.ENTITY_SECONDS_TO_MILLIS(InternalValue.TIME),
            "time_seconds"),
    /**
     * Field for timestamps in milliseconds (epoch).
     */
    TIME_MILLIS(new CSVCallbacks.ENTITY_LONG(InternalValue.TIME),
            "time_millis"),
    /**
     * Field for macs.
     */
    MAC(new CSVCallbacks.ENTITY_MAC(), "mac"),
    /**
     * Field for macs that are hashed on the fly.
     */
    MAC_HASH(new CSVCallbacks.ENTITY_MAC_HASH(), "mac_hash"),
    /**
     * Field for received signal strengths.
     */
    RSSI(new CSVCallbacks.ENTITY_FLOAT(InternalValue.RSSI), "rssi"),
    BT_CLASS(new CSVCallbacks.ENTITY_HEX(InternalValue.BT_CLASS), "bt_class"),
    /**
     * Field for latitude written as float.
     */
    LAT_FLOAT(new CSVCallbacks.ENTITY_FLOAT_INT_E6(InternalValue.LATITUDE_E6),
            "lat_float"),
    /**
     * Field for longitude written as float.
     */
    LON_FLOAT(new CSVCallbacks.ENTITY_FLOAT_INT_E6(InternalValue.LONGITUDE_E6),
            "lon_float"),
    /**
     * Field type for latitude written as integer, multiplied with {@code 10^6}.
     */
    LAT_E6(new CSVCallbacks.ENTITY_INT(InternalValue.LATITUDE_E6), "lat_e6"),
    /**
     * Field type for longitude written as integer, multiplied with {@code 10^6}.
     */
    LON_E6(new CSVCallbacks.ENTITY_INT(InternalValue.LONGITUDE_E6), "lon_e6"),
    /**
     * Field type for a location's accuracy measured in meters.
     */
    ACCURACY(new CSVCallbacks.ENTITY_FLOAT(InternalValue.ACCURACY), "accuracy"),

    //</editor-fold>
    // <editor-fold defaultstate="collapsed" desc="ENUM NMEA">

    /**
     * The NMEA-Checksum.
     */
    NMEA_CHECKSUM(new NMEACallbacks.ENTITY_NMEA_CHECKSUM()),
    /**
     * The final GPRMC field, checked by ENTITY_VALIDTY_CHECK.
     */
    NMEA_VALIDITY(new NMEACallbacks.ENTITY_VALIDTY_CHECK()),
    /**
     * The uninterpreted degree measurement of a position coordinate.
     */
    NMEA_ULAT(new NMEACallbacks.ENTITY_GEOFIX()),
    NMEA_ULON(new NMEACallbacks.ENTITY_GEOFIX()),
    /**
     * ENTITY_GEOFIX carries no axis. Which value is written, latitude or longitude, is decided by
     * the assemble field that follows it.
     */
    NMEA_LAT_ASSEMBLE(new NMEACallbacks.ENTITY_GEOFIX_HEMISPHERE(InternalValue.LATITUDE_E6)),
    NMEA_LON_ASSEMBLE(new NMEACallbacks.ENTITY_GEOFIX_HEMISPHERE(InternalValue.LONGITUDE_E6)),
    NMEA_TIME(new NMEACallbacks.ENTITY_TIME(InternalValue.TIME)),
    NMEA_DATE(new NMEACallbacks.ENTITY_DATE(InternalValue.TIME)),
    /**
     * Velocity in knots, converted to km/h.
     */
    NMEA_VELOCITY(new NMEACallbacks.ENTITY_DECIMAL_VALUE(InternalValue.VELOCITY,
            1.852f)),
    NMEA_BEARING(new NMEACallbacks.ENTITY_DECIMAL_VALUE(InternalValue.BEARING,
            1.f)),
    /**
     * The literal must have six chars: a three-char tag and a three-char talker ID.
     */
    NMEA_HEADER_GPRMC(new NMEACallbacks.ENTITY_NMEA_HEADER("$GPRMC")),
    /**
     * The order is significant. The header comes first so the calendar exists, the time comes
     * before the date because the date writes the combined timestamp, and each geofix field
     * directly precedes its assemble field. The constants used here must be declared above this
     * one.
     */
    NMEA_PARSER_GPRMC(new NMEACallbacks.ENTITY_SUBPARSER(new CSVFormatFactory().
                    delim((byte) ',').
                    append(NMEA_HEADER_GPRMC).
                    append(NMEA_TIME).
                    append(IGNORE). //STATUS
                    append(NMEA_ULAT).
                    append(NMEA_LAT_ASSEMBLE).
                    append(NMEA_ULON).
                    append(NMEA_LON_ASSEMBLE).
                    append(NMEA_VELOCITY).
                    append(NMEA_BEARING).
                    append(NMEA_DATE).
                    append(IGNORE). //MAGVAR
                    append(IGNORE). //EAST
                    append(NMEA_VALIDITY).
                    bind(IData.Type.LOCATION, IData.Type.LOCATION))),
    /**
     * Splits on '*'. The GPRMC sub-parser pushes the XOR of the first part, and NMEA_CHECKSUM pops
     * it and compares it with the hex after the '*'.
     */
    NMEA_PARSER(new NMEACallbacks.ENTITY_SUBPARSER(new CSVFormatFactory().
                    delim((byte) '*').
                    append(NMEA_PARSER_GPRMC).
                    append(NMEA_CHECKSUM).
                    bind(IData.Type.LOCATION, IData.Type.LOCATION)));

    //</editor-fold>
    /**
     * The callback for this field and it's parsing routines.
     */
    private final IConverterCallback callback;

    /**
     * Construct an enum with an associated callback.
     *
     * @param callback The callback for this field.
     * @param aliases Alternative names of this field.
     */
    private ParserField(final IConverterCallback callback, final String... aliases) {
        this.callback = callback;
    }

    /**
     * Returns the associated callback.
     *
     * @return The callback for this field.
     */
    public IConverterCallback getCallback() {
        return callback;
    }
}
