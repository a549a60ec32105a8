/*
 * Writes a KeepAliveResponse as one self-closing element inside a WWKS envelope that carries the
 * current UTC time.
 */
package com.bd.rowa;

public class KeepAliveResponseBuilder {

	private Integer id;
	private Integer source;
	private Integer destination;

	public KeepAliveResponseBuilder(Integer id, Integer source, Integer destination) {
		this.id = id;
		this.source = source;
		this.destination = destination;
	}

	/**
	 * A null field is written as the text null by string concatenation.
	 */
	public String toString() {
		return WhatsTheFuck.wwks("<KeepAliveResponse Id=\"" + id + "\" Source=\"" + source + "\" Destination=\"" + destination + "\"/>");
	}
}
