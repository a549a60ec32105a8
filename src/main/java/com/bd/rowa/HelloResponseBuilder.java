package com.bd.rowa;

import java.util.ArrayList;

/**
 * Writes a HelloResponse: the message Id, one Subscriber and its capabilities.
 */
public class HelloResponseBuilder {

	private Integer id;
	private Integer subscriberId;
	private String type;
	private String manufacturer;
	private String productInfo;
	private String versionInfo;
	private ArrayList<String> capabilities;

	public HelloResponseBuilder(Integer id, Integer subscriberId, String type, String manufacturer, String productInfo, String versionInfo, ArrayList<String> capabilities) {
		this.id = id;
		this.subscriberId = subscriberId;
		this.type = type;
		this.manufacturer = manufacturer;
		this.productInfo = productInfo;
		this.versionInfo = versionInfo;
		this.capabilities = capabilities;
	}

	/**
	 * The answer to a POS: the Id of its request, the robot's Subscriber and the capabilities
	 * given.
	 */
	public static HelloResponseBuilder BuildResponse(Integer id, HelloResponseParser roboter, HelloRequestParser pos, ArrayList<String> capabilities) {
		return new HelloResponseBuilder(id, new Integer(roboter.getSubscriberId()), roboter.getType(), roboter.getManufacturer(), roboter.getProductInfo(), roboter.getVersionInfo(), capabilities);
	}

	/**
	 * The same shape serves the HelloRequest that the relay sends the robot.
	 */
	String toXml(String message) {
		String xml = "<" + message + " Id=\"" + id + "\">" +
			"<Subscriber Id=\"" + subscriberId + "\" Type=\"" + type + "\" Manufacturer=\"" + manufacturer + "\" " +
				"ProductInfo=\"" + productInfo + "\" VersionInfo=\"" + versionInfo + "\">";
		for (String capability : capabilities) {
			xml += "<Capability Name=\"" + capability + "\"/>";
		}
		return WhatsTheFuck.wwks(xml + "</Subscriber></" + message + ">");
	}

	public String toString() {
		return toXml("HelloResponse");
	}
}
