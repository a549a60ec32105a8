/*
 * Stand-in for the dispensing robot, not the robot: a plain TCP peer that lets the relay's code run
 * where no robot exists. Run: java stubs/RobotStandIn.java [port] [stock file]
 * (port 6050 and stubs/stock.txt by default). It answers the relay's HelloRequest, KeepAliveRequest,
 * StockInfoRequest and OutputRequest from what it is sent and from its stock, prints each message it
 * receives, and sends each line typed on its standard input to the relay as it is.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Unlike a real robot, which holds physical packs, this one keeps its stock only as rows read once
 * from the stock file, split on semicolons into article Id, name, pack Id, scan code and expiry
 * date. All connection threads share that list under a lock on it. An output only removes rows and
 * nothing is written back, so a restart brings the whole file back.
 */
public class RobotStandIn {

	static final String ROBOT = "999";
	static final List<String[]> stock = new ArrayList<String[]>();
	static volatile OutputStream latest;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6050;
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/stock.txt"), java.nio.charset.StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				stock.add(line.split(";"));
			}
		}
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		System.out.println("Robot stand-in on 127.0.0.1:" + port + ", " + stock.size() + " packs in stock");
		Thread console = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					if (latest == null) {
						System.out.println("no relay connected");
					} else {
						send(latest, line);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket socket = server.accept();
			System.out.println("relay connected from " + socket.getRemoteSocketAddress());
			latest = socket.getOutputStream();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try {
			OutputStream out = socket.getOutputStream();
			Reader reader = new InputStreamReader(socket.getInputStream(), "UTF-8");
			StringBuilder buffer = new StringBuilder();
			char[] chars = new char[4096];
			int n;
			while ((n = reader.read(chars)) != -1) {
				buffer.append(chars, 0, n);
				int end;
				while ((end = buffer.indexOf("</WWKS>")) != -1) {
					String xml = buffer.substring(0, end + 7).trim();
					buffer.delete(0, end + 7);
					System.out.println("<< " + xml);
					answer(out, xml);
				}
			}
			System.out.println("relay connection closed");
		} catch (Exception e) {
			System.out.println("relay connection ended: " + e);
		}
	}

	static synchronized void send(OutputStream out, String xml) throws Exception {
		System.out.println(">> " + xml);
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	static String wwks(String message) {
		return "<WWKS Version=\"2.0\" TimeStamp=\"" + java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS) + "\">" + message + "</WWKS>";
	}

	static void answer(OutputStream out, String xml) throws Exception {
		Element wwks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		NodeList children = wwks.getElementsByTagName("*");
		if (children.getLength() == 0) {
			return;
		}
		Element message = (Element) children.item(0);
		String name = message.getTagName();
		String head = " Id=\"" + message.getAttribute("Id") + "\" Source=\"" + message.getAttribute("Destination") + "\" Destination=\"" + message.getAttribute("Source") + "\"";
		if (name.equals("HelloRequest")) {
			send(out, wwks("<HelloResponse Id=\"" + message.getAttribute("Id") + "\"><Subscriber Id=\"" + ROBOT + "\" Type=\"RSC\" Manufacturer=\"Stand-in\" ProductInfo=\"Robot stand-in\" VersionInfo=\"1.0\">"
					+ "<Capability Name=\"KeepAlive\"/><Capability Name=\"Status\"/><Capability Name=\"Input\"/><Capability Name=\"StockInfo\"/><Capability Name=\"Output\"/>"
					+ "</Subscriber></HelloResponse>"));
		}
		if (name.equals("KeepAliveRequest")) {
			send(out, wwks("<KeepAliveResponse" + head + "/>"));
		}
		if (name.equals("StockInfoRequest")) {
			List<String> wanted = new ArrayList<String>();
			NodeList criteria = message.getElementsByTagName("Criteria");
			for (int i = 0; i < criteria.getLength(); i++) {
				wanted.add(((Element) criteria.item(i)).getAttribute("ArticleId"));
			}
			String articles = "";
			synchronized (stock) {
				for (String article : articleIds()) {
					if (wanted.isEmpty() || wanted.contains(article)) {
						articles += article(article, packs(article, Integer.MAX_VALUE, false));
					}
				}
			}
			send(out, wwks("<StockInfoResponse" + head + ">" + articles + "</StockInfoResponse>"));
		}
		if (name.equals("OutputRequest")) {
			String details = "";
			String asked = "";
			String given = "";
			boolean complete = true;
			NodeList detailsList = message.getElementsByTagName("Details");
			Element detailsElement = detailsList.getLength() > 0 ? (Element) detailsList.item(0) : null;
			NodeList criteria = message.getElementsByTagName("Criteria");
			synchronized (stock) {
				for (int i = 0; i < criteria.getLength(); i++) {
					Element criterion = (Element) criteria.item(i);
					String article = criterion.getAttribute("ArticleId");
					int quantity = criterion.getAttribute("Quantity").isEmpty() ? 1 : Integer.parseInt(criterion.getAttribute("Quantity"));
					asked += "<Criteria ArticleId=\"" + article + "\" Quantity=\"" + quantity + "\"/>";
					List<String[]> taken = packs(article, quantity, true);
					complete &= taken.size() == quantity;
					if (!taken.isEmpty()) {
						given += article(article, taken);
					}
				}
			}
			if (detailsElement != null) {
				details = " Priority=\"" + detailsElement.getAttribute("Priority") + "\" OutputDestination=\"" + detailsElement.getAttribute("OutputDestination") + "\"";
			}
			// Nothing is dispensed, so the queued answer and the final OutputMessage go out at
			// once, one after the other. When stock is short the status is Incomplete and only the
			// packs that were there are listed.
			send(out, wwks("<OutputResponse" + head + "><Details" + details + " Status=\"Queued\"/>" + asked + "</OutputResponse>"));
			send(out, wwks("<OutputMessage" + head + "><Details" + details + " Status=\"" + (complete ? "Completed" : "Incomplete") + "\"/>" + asked + given + "</OutputMessage>"));
		}
	}

	static List<String> articleIds() {
		List<String> ids = new ArrayList<String>();
		for (String[] pack : stock) {
			if (!ids.contains(pack[0])) {
				ids.add(pack[0]);
			}
		}
		return ids;
	}

	/**
	 * Up to max packs of an article, taken out of the stock when take is true.
	 */
	static List<String[]> packs(String article, int max, boolean take) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] pack : stock) {
			if (pack[0].equals(article) && found.size() < max) {
				found.add(pack);
			}
		}
		if (take) {
			stock.removeAll(found);
		}
		return found;
	}

	static String article(String article, List<String[]> packs) {
		String xml = "<Article Id=\"" + article + "\" Name=\"" + (packs.isEmpty() ? "" : packs.get(0)[1]) + "\" Quantity=\"" + packs.size() + "\">";
		for (String[] pack : packs) {
			xml += "<Pack Id=\"" + pack[2] + "\" ExternalId=\"" + article + "\" ScanCode=\"" + pack[3] + "\" ExpiryDate=\"" + pack[4] + "\"/>";
		}
		return xml + "</Article>";
	}
}
