package com.bd.rowa;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads the Subscriber of a HelloRequest and the names of its Capability elements.
 */
public class HelloRequestParser extends WhatsTheFuck {

	// No initialisers here: the fields are filled while the superclass constructor parses.
	private Attributes subscriber;
	private ArrayList<String> capabilities;

	public HelloRequestParser(String xmlString) throws Exception {
		super(xmlString);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		super.startElement(uri, localName, qName, atts);
		if (qName.equals("Subscriber")) {
			subscriber = new AttributesImpl(atts);
			capabilities = new ArrayList<String>();
		}
		if (qName.equals("Capability")) {
			capabilities.add(atts.getValue("Name"));
		}
	}

	protected String getSubscriber(String name) {
		return subscriber.getValue(name);
	}

	public String getSubscriberId() {
		return getSubscriber("Id");
	}

	public ArrayList<String> getCapabilities() {
		return capabilities;
	}
}
