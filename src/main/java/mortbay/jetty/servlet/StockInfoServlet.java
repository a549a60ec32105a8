/*
 * Serves an HTTP endpoint whose "function" parameter drives a stock-info request to the robot.
 * "get" clears the stored response and sends a StockInfoRequest over the robot connector, "status"
 * answers "wait" until a response has been stored and "ready" after, and "response" returns the
 * stored raw XML; any other value gets "abort". The body is just that word or XML, and GET is
 * handled like POST.
 */
package mortbay.jetty.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import relay.IWwksLogger;
import relay.IWwksMain;
import relay.Wwks2Main;

public class StockInfoServlet extends HttpServlet {

	public static final String FUNCTION_GET_STOCK = "get";

	public static final String FUNCTION_GET_STATUS = "status";
	
	public static final String FUNCTION_GET_RESPONSE = "response";
	
	
	private static final long serialVersionUID = 354654654L;

	private IWwksMain wwksMain;
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		wwksMain = Wwks2Main.Instance;
	}

	
	public void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		ServletOutputStream out = response.getOutputStream();
		String func = req.getParameter("function");
		String tpl = "abort";
		if (func != null) {
			if (func.equals(FUNCTION_GET_STOCK)) {
				tpl = getStock();
			}
			if (func.equals(FUNCTION_GET_STATUS)) {
				if(wwksMain.getStockInfoResponseParser() == null) {
					tpl = "wait";
				} else {
					tpl = "ready";
				}
			}
			if (func.equals(FUNCTION_GET_RESPONSE)) {
				try {
					tpl = wwksMain.getStockInfoResponseRawXml();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		out.write(tpl.getBytes());
		out.close();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * Returns "sended" once the request is handed to the connector, or "failed" if any step
	 * throws.
	 */
	private String getStock() {
		String tpl = null;
		try {
			Integer terminal = wwksMain.getTerminal();
			Integer wwksId = wwksMain.getTcpConnectorRoboter().getWwksId();
			Integer id = wwksMain.getTcpConnectorRoboter().nextId();
			String xml = "<WWKS>" + 
				"<StockInfoRequest Id=\"" + id + "\" " + 
					"Source=\"" + terminal +"\" " + 
					"Destination=\"" + wwksId + "\" " + 
				"/>" + 
			"</WWKS>";
			// Clearing the stored response first makes status answer "wait" until the robot's
			// reply to this request has been parsed and stored.
			wwksMain.setStockInfoResponse(null, null);
			wwksMain.getTcpConnectorRoboter().send(xml,0);

			wwksMain.log(IWwksLogger.LOG_LEVEL_INFO, "Envoi de StockInfoRequest(null)", xml);
			tpl = "sended";
		} catch (Exception e) {
			e.printStackTrace();
			tpl = "failed";
		}
		return tpl;
	}

	
	
}
