package com.bd.rowa;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One WWKS 2.0 message: the element inside WWKS gives its function and its Id. The constructor
 * throws when the text is not one whole XML document. The parsers of a given message extend it
 * and read the elements they need in startElement.
 */
public class WhatsTheFuck extends DefaultHandler {

	private String rawXml;
	private String fonction;
	private Integer id;
	private Attributes attributes;

	public WhatsTheFuck(String rawXml) throws Exception {
		this.rawXml = rawXml;
		parse(rawXml, this);
	}

	/**
	 * Feeds the whole text to the handler; StockInfoResponseParser reads its messages the same way.
	 */
	static void parse(String xml, ContentHandler handler) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External entities are never resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		XMLReader xmlReader = factory.newSAXParser().getXMLReader();
		xmlReader.setContentHandler(handler);
		xmlReader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes())));
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (fonction == null && !qName.equals("WWKS")) {
			fonction = qName;
			id = new Integer(atts.getValue("Id"));
			attributes = new AttributesImpl(atts);
		}
	}

	/**
	 * The WWKS envelope of a message written by this side.
	 */
	static String wwks(String message) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "<WWKS Version=\"2.0\" TimeStamp=\"" + format.format(new Date()) + "\">" + message + "</WWKS>";
	}

	/**
	 * An attribute of the message element, null when it is absent.
	 */
	protected String getAttribute(String name) {
		return attributes.getValue(name);
	}

	public String getFonction() {
		return fonction;
	}

	public Integer getId() {
		return id;
	}

	public String getRawXml() {
		return rawXml;
	}
}
