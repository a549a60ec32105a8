/*
 * Holds one Pack of a stock article as four strings; only its ExternalId is read back by a getter.
 */
package com.bd.rowa;

public class StockInfoResponsePack {

	private String id;
	private String externalId;
	private String scanCode;
	private String expiryDate;

	public StockInfoResponsePack(String id, String externalId, String scanCode, String expiryDate) {
		this.id = id;
		this.externalId = externalId;
		this.scanCode = scanCode;
		this.expiryDate = expiryDate;
	}

	public String getExternalId() {
		return externalId;
	}
}
