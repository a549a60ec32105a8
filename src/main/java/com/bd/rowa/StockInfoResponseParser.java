/*
 * Turns a StockInfoResponse XML string into a list of articles, each holding its packs, by passing
 * itself to WhatsTheFuck.parse as the SAX ContentHandler from the constructor. startDocument
 * creates the list, each Article element opens a current article that later Pack elements attach
 * to, and endElement closes it. The Id, Source and Destination of the StockInfoResponse element
 * are kept for the getters, which read whatever the constructor's parse filled in.
 */
package com.bd.rowa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class StockInfoResponseParser implements ContentHandler {

	private String id;
	private Integer source;
	private Integer destination;
	
	private ArrayList<StockInfoResponseArticle> articles;
	/**
	 * The Article whose Pack children are being collected; null outside an Article element.
	 */
	private StockInfoResponseArticle responseArticle;
	
	public StockInfoResponseParser(String xmlString) throws ParserConfigurationException, SAXException, IOException {
		WhatsTheFuck.parse(xmlString, this);
	}
	
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (qName.equals("StockInfoResponse")) {
			id = atts.getValue("Id");
			try {
				// A missing or non-numeric Source makes the Integer constructor throw, so the
				// value falls back to 0; Destination below does the same.
				source = new Integer(atts.getValue("Source"));
			} catch (Exception e) {
				source = new Integer(0);
			}
			try {
				destination = new Integer(atts.getValue("Destination"));
			} catch (Exception e) {
				destination = new Integer(0);
			}
		}
		if(qName.equals("Article")) {
			responseArticle = new StockInfoResponseArticle(atts.getValue("Id"), atts.getValue("Name"), atts.getValue("Quantity"));
			articles.add(responseArticle);
		}
		// A Pack is added to the Article currently open, so Packs are expected nested inside an
		// Article element.
		if(qName.equals("Pack")) {
			StockInfoResponsePack pack = new StockInfoResponsePack(atts.getValue("Id"), atts.getValue("ExternalId"), atts.getValue("ScanCode"), atts.getValue("ExpiryDate"));
			responseArticle.addPack(pack);
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(qName.equals("Article")) {
			responseArticle = null;
		}
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	public void processingInstruction(String target, String data) throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public void startDocument() throws SAXException {
		articles = new ArrayList<StockInfoResponseArticle>();
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}
	
	
	public String getId() {
		return id;
	}

	
	public Integer getSource() {
		return source;
	}

	
	public Integer getDestination() {
		return destination;
	}

	public ArrayList<StockInfoResponseArticle> getArticles() {
		return articles;
	}

	/**
	 * Reads a whole file into a string, parses it, and prints for each article the ExternalId of
	 * its first pack, its quantity and its id.
	 */
	public static void main(String[] args) {
		try {
			FileInputStream fis = new FileInputStream(new File("/temp/plusieurs.txt"));
			byte[] b = new byte[fis.available()];
			fis.read(b);
			fis.close();
			System.out.println(new String(b));
			StockInfoResponseParser parser = new StockInfoResponseParser(new String(b));
			ArrayList<StockInfoResponseArticle> articles = parser.getArticles();
			for(StockInfoResponseArticle article : articles) {
				String qte = article.getQuantity();
				String cnk = article.getPacks().get(0).getExternalId();
				System.out.println("CNK " + cnk + " "+qte+" "+article.getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
