package com.bd.rowa;

/**
 * A HelloResponse has the shape of a HelloRequest: the answering side's Subscriber and the
 * capabilities it grants.
 */
public class HelloResponseParser extends HelloRequestParser {

	public HelloResponseParser(String xmlString) throws Exception {
		super(xmlString);
	}

	public String getType() {
		return getSubscriber("Type");
	}

	public String getManufacturer() {
		return getSubscriber("Manufacturer");
	}

	public String getProductInfo() {
		return getSubscriber("ProductInfo");
	}

	public String getVersionInfo() {
		return getSubscriber("VersionInfo");
	}
}
