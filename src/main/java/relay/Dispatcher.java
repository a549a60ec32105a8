/*
 * Routes WWKS messages between point-of-sale clients, which arrive through listeners, and the
 * robot, reached through the main object's TCP connector. Requests from a POS are forwarded after
 * recording which listener sent each message id, so the robot's messages with that id go back to
 * it; InputRequest and InputMessage go to every running POS that announced the Input capability.
 * HelloRequest and KeepAliveRequest are answered here, and a StockInfoResponse is also parsed and
 * stored on the main object.
 */
package relay;

import com.bd.rowa.HelloRequestParser;
import com.bd.rowa.HelloResponseBuilder;
import com.bd.rowa.HelloResponseParser;
import com.bd.rowa.KeepAliveRequestParser;
import com.bd.rowa.KeepAliveResponseBuilder;
import com.bd.rowa.StockInfoResponseParser;
import com.bd.rowa.WhatsTheFuck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Dispatcher implements IWwksLogger {

	private Noyau noyau;

	/**
	 * Parsed HelloResponse from the robot; until one arrives, helloRequestFromListener builds one
	 * from generic values and the terminal number.
	 */
	private HelloResponseParser roboter;

	private IWwksMain main;

	/**
	 * Message ids in arrival order, capped at 256 each with fromConnector; an id is queued only on
	 * the side that did not already hold it.
	 */
	private Queue<Integer> fromListener;

	private Queue<Integer> fromConnector;

	/**
	 * Message id to the listener that sent that request to the robot, used to route the robot's
	 * messages carrying the same id.
	 */
	private Map<Integer, IWwksTcpUdpListener> fromListeners;

	/**
	 * Subscriber id from each POS's HelloRequest to its listener, while helloRequests keeps the
	 * request itself for its capabilities; both drive broadcasts.
	 */
	private Map<Integer, IWwksTcpUdpListener> listeners;

	private Map<Integer, HelloRequestParser> helloRequests;

	public Dispatcher(Noyau noyau, IWwksMain main) {
		this.noyau = noyau;
		this.main = main;
		fromConnector = new ConcurrentLinkedQueue<Integer>();
		fromListener = new ConcurrentLinkedQueue<Integer>();
		fromListeners = new HashMap<Integer, IWwksTcpUdpListener>();
		helloRequests = new HashMap<Integer, HelloRequestParser>();
		listeners = new HashMap<Integer, IWwksTcpUdpListener>();
	}

	public void receiveFromListener(IWwksTcpUdpListener listener, WhatsTheFuck whatsTheFuck) {
		
		Integer id = whatsTheFuck.getId();
		// When the 257th id is queued, the oldest is dropped along with its route, so later robot
		// messages for it reach no POS.
		if(!this.fromConnector.contains(id)) {
			this.fromListener.offer(id);
			if(this.fromListener.size() > 256) {
				Integer retrait = this.fromListener.poll();
				this.fromListeners.remove(retrait);
			}
		}

		main.log(LOG_LEVEL_INFO, "Received from POS WWKS2Message[" + id + "] " + whatsTheFuck.getFonction(), whatsTheFuck.getRawXml());


		if (whatsTheFuck.getFonction().equals("HelloRequest")) {
			helloRequestFromListener(listener, whatsTheFuck);
		}

		if (whatsTheFuck.getFonction().equals("KeepAliveRequest")) {
			keepAliveRequestfromListener(listener, whatsTheFuck);
		}

		if (whatsTheFuck.getFonction().equals("OutputRequest")) {
			anyRequestFromListenerToRobot(listener, whatsTheFuck);
		}
		
		if(whatsTheFuck.getFonction().equals("InputResponse")) {
			String raw = whatsTheFuck.getRawXml();
			// Rewrites every Source attribute of one to four digits to 1000, e.g. Source="17"
			// becomes Source="1000"; if the rewritten XML fails to parse, the original message is
			// forwarded instead.
			String raw1000 = raw.replaceAll("Source=\"[0-9]{1,4}\"", "Source=\"1000\"");
			try {
				main.log(LOG_LEVEL_WARN, "Conversion du Source", raw1000);
				WhatsTheFuck whatsTheFuck1000 = new WhatsTheFuck(raw1000);
				anyRequestFromListenerToRobot(listener, whatsTheFuck1000);
			} catch (Exception e) {
				e.printStackTrace();
				main.log(LOG_LEVEL_WARN, "Conversion du Source : échec", "");
				anyRequestFromListenerToRobot(listener, whatsTheFuck);
			}
		}
		
		if(whatsTheFuck.getFonction().equals("StockInfoRequest")) {
			anyRequestFromListenerToRobot(listener, whatsTheFuck);
		}
		
		if(whatsTheFuck.getFonction().equals("MeursChien")) {
			Runtime.getRuntime().exit(0);
		}
		
	}

	/**
	 * The route is stored before sending so a reply arriving during send finds it; a send failure
	 * is only printed and the route stays.
	 */
	private void anyRequestFromListenerToRobot(IWwksTcpUdpListener listener, WhatsTheFuck whatsTheFuck) {
		try {
			fromListeners.put(whatsTheFuck.getId(), listener);
			main.getTcpConnectorRoboter().send(whatsTheFuck.getRawXml(),0);
			main.log(LOG_LEVEL_INFO, "Transferred to robot [" + whatsTheFuck.getId() + "] " + whatsTheFuck.getFonction(), whatsTheFuck.getRawXml());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void keepAliveRequestfromListener(IWwksTcpUdpListener listener, WhatsTheFuck whatsTheFuck) {
		try {
			KeepAliveRequestParser request = new KeepAliveRequestParser(whatsTheFuck.getRawXml());
			KeepAliveResponseBuilder response = new KeepAliveResponseBuilder(
					request.getIdAsInteger(),
					main.getTerminal(),
					new Integer(request.getSource())
					);
			main.log(LOG_LEVEL_INFO, "KeepAliveresponse to " + request.getSource(), response.toString());
			listener.send(response.toString());
		} catch (Exception e) {
			main.logExc(LOG_LEVEL_ERROR, getClass().getName() + ":68 " + e.getClass().getName() + " " + e.getMessage(), e);
			e.printStackTrace();
		}
	}

	private void helloRequestFromListener(IWwksTcpUdpListener listener, WhatsTheFuck whatsTheFuck) {
		try {
			HelloRequestParser posParser = new HelloRequestParser(whatsTheFuck.getRawXml());			
			ArrayList<String> capabilities = noyau.getCapabilities();
			// Keyed by subscriber id, so a second hello with the same id replaces the earlier
			// request and, further down, its listener.
			helloRequests.put(new Integer(posParser.getSubscriberId()), posParser);
			if (roboter == null) {
				System.err.println("Construction d'une HelloResponse 'robot' de complaisance. Elle vaut ce qu'elle vaut : pas grand-chose;");
				HelloResponseBuilder builder = new HelloResponseBuilder(
						whatsTheFuck.getId(),
						main.getTerminal(),
						"Type",
						"Manufacturer",
						"Product info",
						"0.0",
						capabilities
						);
				roboter = new HelloResponseParser(builder.toString());
			}
			// Built from the request id, the robot's hello, the POS's request and the capabilities
			// from noyau; the listener is registered only after this succeeds.
			HelloResponseBuilder builder = HelloResponseBuilder.BuildResponse(
					whatsTheFuck.getId(),
					roboter,
					posParser,
					capabilities
					);
			System.out.println(">E> "+builder);
			System.out.println(">F> "+posParser.getSubscriberId());
			System.out.println(">G> "+listener);
			listeners.put(new Integer(posParser.getSubscriberId()), listener);
			main.log(LOG_LEVEL_INFO, "Sending HelloResponse[" + whatsTheFuck.getId() + "] to " + posParser.getSubscriberId(), builder.toString());
			listener.send(builder.toString());
		} catch (Exception e) {
			e.printStackTrace();
			main.logExc(LOG_LEVEL_ERROR, getClass().getName() + ":43 " + e.getClass().getName() + " " + e.getMessage(), e);
		}
	}
	
	public void receiveFromConnector(WhatsTheFuck whatsTheFuck) {

		Integer id = whatsTheFuck.getId();
		// Same bookkeeping as on the POS side; overflow also removes the oldest queued id from
		// fromListeners.
		if(!this.fromListener.contains(id)) {
			this.fromConnector.offer(id);
			if(this.fromConnector.size() > 256) {
				this.fromListeners.remove(this.fromConnector.poll());
			}
		}

		main.log(LOG_LEVEL_INFO, "Received from robot WWKS2Message[" + id + "] " + whatsTheFuck.getFonction(), whatsTheFuck.getRawXml());


		if (whatsTheFuck.getFonction().equals("HelloResponse")) {
			helloResponseFromConnector(whatsTheFuck);
		}

		if (whatsTheFuck.getFonction().equals("KeepAliveRequest")) {
			keepAliveRequestFromConnector(whatsTheFuck);
		}

		if (whatsTheFuck.getFonction().equals("KeepAliveResponse")) {
		}

		if (whatsTheFuck.getFonction().equals("OutputMessage")) {
			anyFromConnectorToPos(whatsTheFuck);
		}
		
		if (whatsTheFuck.getFonction().equals("OutputResponse")) {
			anyFromConnectorToPos(whatsTheFuck);
		}
		
		// Forwarded to the requesting POS and also stored with its raw XML for the stock-info
		// servlet; a parse failure is logged and nothing is stored.
		if (whatsTheFuck.getFonction().equals("StockInfoResponse")) {
			anyFromConnectorToPos(whatsTheFuck);
			try {
				main.setStockInfoResponse(new StockInfoResponseParser(whatsTheFuck.getRawXml()), whatsTheFuck.getRawXml());
			} catch (Exception e) {
				main.logExc(LOG_LEVEL_ERROR, getClass().getName() + " StockInfoResponse " + e.getClass().getName() + " " + e.getMessage(), e);
			}
		}
		
		if (whatsTheFuck.getFonction().equals("StockInfoMessage")) {
			anyFromConnectorToPos(whatsTheFuck);
		}
		
		if(whatsTheFuck.getFonction().equals("InputRequest")) {
			anyFromConnectorToAllPos(whatsTheFuck);
		}
		
		if(whatsTheFuck.getFonction().equals("InputMessage")) {
			anyFromConnectorToAllPos(whatsTheFuck);
		}
		
	}

	/**
	 * Both InputMessage and InputRequest go only to running listeners whose HelloRequest
	 * capabilities contain "Input"; InputRequest also logs that test per POS.
	 */
	private void anyFromConnectorToAllPos(WhatsTheFuck whatsTheFuck) {
		Integer id = whatsTheFuck.getId();
		String fonction = whatsTheFuck.getFonction();
		for (Integer pos : listeners.keySet()) {
			IWwksTcpUdpListener listener = listeners.get(pos);
			if (listener != null && listener.isRunning()) {
				HelloRequestParser hello = helloRequests.get(pos);
				boolean doit = true;
				if (fonction.equals("InputMessage")) {
					if (!hello.getCapabilities().contains("Input")) {
						doit = false;
					}
				} 
				if (fonction.equals("InputRequest")) {
					boolean inputable = hello.getCapabilities().contains("Input");
					main.log(LOG_LEVEL_WARN,"INPUT REQUEST for POS " + pos + " : input = " + inputable,"");
					if(!inputable){
						doit = false;
					}
				}
				if (doit) {
					try {
						main.log(LOG_LEVEL_INFO,"Fonction " + whatsTheFuck.getFonction() + "[" + id + "] Listener[" + pos + "]",whatsTheFuck.getRawXml());
						listener.send(whatsTheFuck.getRawXml());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * An id never recorded from a POS, or already evicted, is logged with a null listener and not
	 * delivered.
	 */
	private void anyFromConnectorToPos(WhatsTheFuck whatsTheFuck) {
		Integer id = whatsTheFuck.getId();
		IWwksTcpUdpListener listener = fromListeners.get(id);
		main.log(LOG_LEVEL_INFO,"Fonction " + whatsTheFuck.getFonction() + "[" + id + "] Listener : " + listener,whatsTheFuck.getRawXml());
		if(listener!=null){
			listener.send(whatsTheFuck.getRawXml());
		}
	}

	/**
	 * The robot's keep-alive is answered here over the robot connector and is not passed to any
	 * POS.
	 */
	private void keepAliveRequestFromConnector(WhatsTheFuck whatsTheFuck) {
		try {
			KeepAliveRequestParser keepAliveRequest = new KeepAliveRequestParser(whatsTheFuck.getRawXml());
			KeepAliveResponseBuilder builder = new KeepAliveResponseBuilder(
					keepAliveRequest.getIdAsInteger(),
					main.getTerminal(),
					new Integer(keepAliveRequest.getSource())
					);
			main.log(LOG_LEVEL_INFO,	"Sending KeepAliveResponse[" + keepAliveRequest.getIdAsInteger() + "]", builder.toString());
			main.getTcpConnectorRoboter().send(builder.toString(),0);
		} catch (Exception e) {
			main.logExc(LOG_LEVEL_ERROR, getClass().getName() + ":84 " + e.getClass().getName() + " " + e.getMessage(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any earlier robot hello, including one built locally; a parse failure keeps the
	 * previous value.
	 */
	private void helloResponseFromConnector(WhatsTheFuck whatsTheFuck) {
		try {
			roboter = new HelloResponseParser(whatsTheFuck.getRawXml());
		} catch (Exception e) {
			main.logExc(LOG_LEVEL_ERROR, getClass().getName() + ":64 " + e.getClass().getName() + " " + e.getMessage(), e);
		}
	}
	
	/**
	 * Prints the replaceAll result, where Source="17" becomes Source="1000", then String.replace
	 * on it, which takes the pattern as literal text and so changes nothing.
	 */
	public static void main(String[] args) {
		try{
			String raw = "Machin Source=\"17\" Caca=\"Pipi\" bazard";
			raw = raw.replaceAll("Source=\"[0-9]{1,4}\"", "Source=\"1000\"");
			String raw1000 = raw.replace("Source=\"[0-9]{1,4}\"", "Source=\"1000\"");
			System.out.println(raw);
			System.out.println(raw1000);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
