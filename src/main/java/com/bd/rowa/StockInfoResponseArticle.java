/*
 * Holds one Article of a StockInfoResponse: Id, Name and Quantity as strings, and the packs added
 * to it in order.
 */
package com.bd.rowa;

import java.util.ArrayList;
import java.util.List;

public class StockInfoResponseArticle {

	private String id;
	private String name;
	private String quantity;
	/**
	 * Starts empty so addPack works at once; getPacks hands out this same list, so changes made
	 * through it show here.
	 */
	private List<StockInfoResponsePack> packs = new ArrayList<StockInfoResponsePack>();

	public StockInfoResponseArticle(String id, String name, String quantity) {
		this.id = id;
		this.name = name;
		this.quantity = quantity;
	}

	public void addPack(StockInfoResponsePack pack) {
		packs.add(pack);
	}

	public List<StockInfoResponsePack> getPacks() {
		return packs;
	}

	public String getId() {
		return id;
	}

	public String getQuantity() {
		return quantity;
	}
}
