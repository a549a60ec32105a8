/*
 * Reads a KeepAliveRequest: its Id, already an Integer in the superclass, and its Source
 * attribute.
 */
package com.bd.rowa;

public class KeepAliveRequestParser extends WhatsTheFuck {

	public KeepAliveRequestParser(String xmlString) throws Exception {
		super(xmlString);
	}

	public Integer getIdAsInteger() {
		return getId();
	}

	public String getSource() {
		return getAttribute("Source");
	}
}
