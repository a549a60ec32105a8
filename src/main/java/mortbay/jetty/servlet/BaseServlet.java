/*
 * Answers every GET and POST with the relay's version page, whatever the request holds; the
 * parameters and body are never read.
 */
package mortbay.jetty.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import relay.Version;

public class BaseServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		ServletOutputStream out = response.getOutputStream();
		// getBytes uses the platform default charset; HttpTest expects /BASE/ to return exactly
		// Version.HTML_VERSION.
		out.write(Version.HTML_VERSION.getBytes());
		out.close();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}
}
