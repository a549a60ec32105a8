package com.bd.rowa;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import relay.IWwksLogger;
import relay.IWwksMain;
import relay.Noyau;
import relay.Version;

/**
 * The one TCP connection to the robot. It greets the robot with a HelloRequest, then cuts the
 * stream into WWKS messages and hands each to the main until the connection ends.
 */
public class WwksTcpConnector implements Runnable {

	private static final String FIN = "</WWKS>";

	private Socket socket;
	private IWwksMain main;
	private Properties properties;
	private AtomicInteger ids = new AtomicInteger();
	private Integer wwksId;

	public WwksTcpConnector(String address, int port, IWwksMain main, Properties properties) throws IOException {
		this.main = main;
		this.properties = properties;
		this.socket = new Socket(address, port);
	}

	public void run() {
		try {
			HelloResponseBuilder hello = new HelloResponseBuilder(nextId(), main.getTerminal(),
					"IMS", "Relais", "Relais WWKS2", Version.VERSION, Noyau.getCapabilities(properties));
			String xml = hello.toXml("HelloRequest");
			send(xml, 0);
			main.log(IWwksLogger.LOG_LEVEL_INFO, "HelloRequest sent to robot", xml);

			Reader reader = new InputStreamReader(socket.getInputStream(), "UTF-8");
			StringBuilder tampon = new StringBuilder();
			char[] lu = new char[4096];
			int n;
			while ((n = reader.read(lu)) != -1) {
				tampon.append(lu, 0, n);
				int fin;
				while ((fin = tampon.indexOf(FIN)) != -1) {
					String message = tampon.substring(0, fin + FIN.length());
					tampon.delete(0, fin + FIN.length());
					receive(message.substring(Math.max(0, message.indexOf("<WWKS"))));
				}
			}
			main.log(IWwksLogger.LOG_LEVEL_WARN, "Connexion WWKS2 au distributeur fermée par le distributeur", "");
		} catch (Exception e) {
			main.logExc(IWwksLogger.LOG_LEVEL_WARN, "Fin de la connexion WWKS2 au distributeur : " + e.getMessage(), e);
		}
	}

	private void receive(String xml) {
		try {
			WhatsTheFuck message = new WhatsTheFuck(xml);
			if (message.getFonction().equals("HelloResponse")) {
				wwksId = new Integer(new HelloResponseParser(xml).getSubscriberId());
			}
			main.receiveFromConnector(message);
		} catch (Exception e) {
			main.logExc(IWwksLogger.LOG_LEVEL_ERROR, "Message du distributeur inexploitable", e);
		}
	}

	/**
	 * Ends the connection; the read loop then ends and logs it.
	 */
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The robot's Subscriber Id, null until its HelloResponse has come in.
	 */
	public Integer getWwksId() {
		return wwksId;
	}

	public Integer nextId() {
		return new Integer(ids.incrementAndGet());
	}

	/**
	 * Writes one message after waiting the given milliseconds (every caller passes 0).
	 */
	public synchronized void send(String xml, int attente) throws IOException {
		try {
			Thread.sleep(attente);
		} catch (InterruptedException e) {
		}
		OutputStream out = socket.getOutputStream();
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}
}
