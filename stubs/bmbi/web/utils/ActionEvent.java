package bmbi.web.utils;

import com.authentication.Apartment;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*
 * Stand-in for the maker's bmbi.web.utils.ActionEvent (outside library, not in this source), the
 * base of com.bramezo.web.utils.ActionEvent: the request's parameters, typed getters that parse
 * them (JSON values for BasicDBObject and BasicDBList), the HTTP session and the answer's writer.
 * An event made with new ActionEvent() and filled by setParameter has no request: its session is
 * null and what it writes is kept in memory.
 */
public class ActionEvent {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private HttpServletRequest httpRequest;
	private HttpServletResponse httpResponse;
	private ServletConfig config;
	private ServletContext context;
	private PrintWriter writer;

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public String getString(String key) {
		return getParameter(key);
	}

	public int getInt(String key) {
		String value = getParameter(key);
		return (value == null || value.trim().isEmpty()) ? 0 : Integer.parseInt(value.trim());
	}

	public long getLong(String key) {
		String value = getParameter(key);
		return (value == null || value.trim().isEmpty()) ? 0L : Long.parseLong(value.trim());
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getParameter(key));
	}

	public BasicDBObject getBasicDBObject(String key) {
		String value = getParameter(key);
		return (value == null || value.trim().isEmpty()) ? null : (BasicDBObject) JSON.parse(value);
	}

	public BasicDBList getBasicDBList(String key) {
		String value = getParameter(key);
		return (value == null || value.trim().isEmpty()) ? null : (BasicDBList) JSON.parse(value);
	}

	public HttpSession getSession(boolean create) {
		return httpRequest == null ? null : httpRequest.getSession(create);
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	/* the organisation the sign-in service put into the session */
	public Apartment getApartment() {
		HttpSession session = getSession(false);
		return session == null ? null : (Apartment) session.getAttribute("apartment");
	}

	public PrintWriter getWriter() throws IOException {
		if (writer == null)
			writer = httpResponse != null ? httpResponse.getWriter() : new PrintWriter(new StringWriter());
		return writer;
	}

	public void print(String text) throws IOException {
		getWriter().print(text);
	}

	public void closeWriter() {
		if (writer != null)
			writer.close();
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest) throws ServletException, IOException {
		this.httpRequest = httpRequest;
	}

	public HttpServletResponse getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(HttpServletResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	public void setConfig(ServletConfig config) {
		this.config = config;
	}

	public void setContext(ServletContext context) {
		this.context = context;
	}
}
