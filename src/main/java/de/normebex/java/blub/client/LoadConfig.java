/*
 * Parses an XML config with SAX, optionally checked against a schema, and turns it into a core
 * that is then started. A stack of Entity objects mirrors the open elements: startDocument pushes
 * a root entity, each startElement pushes what the top entity returns from add, and endElement
 * pops it again. At endDocument only the root is left; it is popped and assembled, and unless in
 * dry-run mode the core starts from inside the parse, so load returns only after MainLoop.start
 * has returned.
 */
package de.normebex.java.blub.client;

import de.normebex.java.blub.client.model.ICore;
import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.parser.Entity;
import de.normebex.java.blub.client.model.parser.impl.ConfigEntity;
import de.normebex.java.blub.client.tools.DebugLog;
import de.normebex.java.blub.client.tools.Objects;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LoadConfig extends DefaultHandler implements ErrorHandler {
	/**
	 * When true, the document is still parsed and assembled, but the core is not started.
	 */
	private final boolean DRY_RUN;

	private Stack<Entity> stack = new Stack<Entity>();

	public LoadConfig(boolean dry_run) {
		DRY_RUN = dry_run;
	}

	/**
	 * Loads the config from a given {@link InputStream}
	 * 
	 * @param config_doc
	 *            non null
	 * @param schema_stream
	 *            null defines no validation
	 * @return
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public boolean load(InputStream config_doc, InputStream schema_stream) throws SAXException,
			ParserConfigurationException, IOException {
		SAXParserFactory saxFactory = SAXParserFactory.newInstance();

		// A null schema stream skips schema validation entirely; otherwise the parser checks the
		// document against the compiled schema while reading it.
		if (schema_stream != null) {
			StreamSource src = new StreamSource(schema_stream);

			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

			Schema schema = schemaFactory.newSchema(src);

			saxFactory.setSchema(schema);
		}

		saxFactory.setNamespaceAware(false);
		// This only turns off DTD validation; a schema set above still applies.
		saxFactory.setValidating(false);
		// do not resolve external entities from the config document
		saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		SAXParser parser = saxFactory.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		// The same object handles content and errors, so the handlers below both build entities
		// and decide that any reported problem aborts the parse.
		reader.setErrorHandler(this);
		reader.setContentHandler(this);

		reader.parse(new InputSource(config_doc));

		// Always true when it returns; failures arrive as exceptions, or as a process exit from
		// endDocument.
		return true;
	}

	/**
	 * Loads the config from a given {@link URL}.
	 * 
	 * @param config_doc
	 *            non null
	 * @param schema_stream
	 *            null defines no validation
	 * @return
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public boolean load(URL config_doc, InputStream schema_stream) throws SAXException, ParserConfigurationException,
			IOException {
		try (InputStream config_stream = config_doc.openStream()) {
			return load(config_stream, schema_stream);
		}
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		// Even warnings are rethrown, so the parse stops at the first reported issue of any
		// severity.
		throw e;
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		stack.push(new Entity() {
			ConfigEntity config;

			@Override
			protected Entity addImpl(String name, Attributes attributes) throws InvalidStringException {
				// Builds the ConfigEntity from the element's deviceid attribute and keeps it in
				// config for assemble.
				return config = new ConfigEntity(Objects.validString(attributes.getValue("deviceid")));
			}

			@Override
			public ICore assemble() {
				// Any failure while assembling ends the process with exit code -1 instead of
				// returning.
				try {
					return config.assemble();
				} catch (Exception e) {
					DebugLog.printError(e);
					System.err.println("cannot load core");
					System.exit(-1);
				}
				// actually never reached
				return null;
			}

			@Override
			public String toString() {
				return "Init";
			}
		});
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		try {
			// Pops the root entity pushed in startDocument, since every element pushed after it
			// has already been popped in endElement.
			Object core = stack.pop().assemble();

			if (!DRY_RUN) {
				MainLoop.start((ICore) core);
			}
		} catch (Exception e) {
			DebugLog.printError(e);
			System.err.println("can not load core");
			System.exit(-1);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, localName, qName, atts);
		try {
			// Checked and unchecked failures from add are wrapped in SAXException, so they reach
			// load's caller through the parser.
			stack.push(stack.peek().add(qName, atts));
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node across several calls, so each chunk is handed on as it
		// arrives.
		stack.peek().setContent(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		stack.pop();
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		super.skippedEntity(name);
	}

}
