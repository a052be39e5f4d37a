/*
 * Collects an ordered list of parser fields and a delimiter byte through chained calls, then
 * builds CSVFormat instances from them. Each create or bind turns the current list into a new
 * array, so later appends or delimiter changes affect only formats built afterwards.
 */
package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IAppendable;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoderFactory;
import de.normebex.java.blub.client.model.IEncoderFactory;
import de.normebex.java.blub.client.tools.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CSVFormatFactory implements IDecoderFactory, IEncoderFactory, IAppendable {
	/**
	 * 0x2C is the ASCII comma; delim replaces it for formats created after that call.
	 */
	private byte delimiter = 0x2C;
	private List<ParserField> fields = new ArrayList<ParserField>();

	/**
	 * Fields keep the order of the append calls, which is the order of the columns on a line.
	 */
	public CSVFormatFactory append(ParserField value) {
		fields.add(Objects.notNull(value));
		return this;
	}

	@Override
	public CSVFormatFactory append(String value) {
		// The name is upper-cased before lookup, so "ignore" selects IGNORE, in any default locale.
		fields.add(ParserField.valueOf(Objects.notNull(value).toUpperCase(Locale.ROOT)));
		return this;
	}

	/**
	 *
	 * @param asciiDelim
	 *            ASCII delimiter as byte
	 */
	public CSVFormatFactory delim(byte asciiDelim) {
		delimiter = asciiDelim;
		return this;
	}

	@Override
	public CSVFormat create(IData.Type type) {
		// With no fields appended, the CSVFormat constructor throws IllegalArgumentException.
		return new CSVFormat(type, delimiter, fields.toArray(new ParserField[fields.size()]));
	}

	@Override
	public CSVFormat bind(Object bindToObject, IData.Type type) {
		// The bound object becomes the context holder, and CSVFormat starts a fresh context
		// whenever it is given one with a different holder.
		return new CSVFormat(bindToObject, type, delimiter, fields.toArray(new ParserField[fields.size()]));
	}
}
