/*
 * Callbacks the listeners and the robot connector use to pass parsed messages to the main service,
 * log, look up reply ports and store the last stock info response.
 */
package relay;

import com.bd.rowa.StockInfoResponseParser;
import com.bd.rowa.WhatsTheFuck;
import com.bd.rowa.WwksTcpConnector;

public interface IWwksMain extends IWwksLogger
{	void log(int level, String complement, String xml);
	void logExc(int level, String complement, Exception exception);
	void receiveFromListener(IWwksTcpUdpListener channel, WhatsTheFuck xml);
	
	void receiveFromConnector(WhatsTheFuck xml);
	Integer getTerminal();
	WwksTcpConnector getTcpConnectorRoboter();
	/**
	 * WwksUdpListener passes its own listening port here and sends its replies to the port
	 * returned.
	 */
	Integer getPortDistant(Integer port);
	
	void setStockInfoResponse(StockInfoResponseParser parser, String xml);
	StockInfoResponseParser getStockInfoResponseParser();
	String getStockInfoResponseRawXml();
}
