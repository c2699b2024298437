/*
 * Servlet that, like BramezoManager, dispatches POST requests by their req id to the service class
 * registered in Registry, but refuses any request without a session. Parameters are copied into an
 * ActionEvent, and an optional inline login runs when defaultLogin=ok. The session user's
 * organization is then added as _orgId, _orgName and _userId before the reflective call. A session
 * used by an inline login is invalidated after the service returns, and init runs its own
 * BramezoManager instance's init for the startup work.
 */
package com.bramezo.web;

import bmbi.common.WareHouseManager;

import com.authentication.Authenticator;
import com.authentication.ConnectionFactory;
import com.authentication.Organization;
import com.authentication.UserDetails;
import com.bramezo.db.MongoDBManager;
import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.web.utils.AbsolutePath;
import com.bramezo.web.utils.ActionEvent;
import com.bramezo.web.utils.ReflectionUtils;
import com.bramezo.web.utils.Registry;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class OrgHeirarchyManager extends HttpServlet {

	private Authenticator m_auth = null;
	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_NULL_REQUEST = "NULL_REQUEST";
	/**
	 * Static logger named bramezo, used only for exception messages in doPost.
	 */
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	BramezoManager bramezoManager=new BramezoManager();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		AbsolutePath.getInstance().setPath(config.getServletContext().getRealPath(""));
		m_auth = new Authenticator();
		bramezoManager.init(config);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {

			ActionEvent event = new ActionEvent();
			event.setHttpRequest(request);
			event.setHttpResponse(response);
			event.setConfig(getServletConfig());
			event.setContext(getServletContext());
			String serviceId = request.getParameter("req");
			// A missing req is looked up as NULL_REQUEST, the same default key BramezoManager
			// uses.
			if (serviceId == null)
				serviceId = DEFAULT_NULL_REQUEST;

			String serviceClassName = Registry.getServiceName(serviceId);
			if (serviceClassName != null) {

				Enumeration<String> enumerations = request.getParameterNames();
				while (enumerations.hasMoreElements()) {
					String key = enumerations.nextElement();
					String value = request.getParameter(key);
					event.setParameter(key, value);
				}
				String chkLogin=request.getParameter("defaultLogin");
				if("ok".equals(chkLogin)) {
				
				String orgId = request.getParameter("orgId");
				ConnectionFactory connFactory = new ConnectionFactory();
				connFactory.initializeConnections();
				String userid = request.getParameter("userid");
				String password = request.getParameter("password");
				// A missing password is rejected with Invalid Login before encoding, instead of
				// being treated as empty.
				if (password == null) {
					response.getWriter().println("Invalid Login");
					return;
				}
					
				String pwd = Base64.encodeBase64String(password.getBytes());
					boolean isSSOLogin=false;
					boolean isHeadLesss=false;
				JSONObject authResponse = m_auth.authenticate(request, userid, pwd, orgId,isSSOLogin,"normal",isHeadLesss);
				if (!Boolean.valueOf(authResponse.getString("success"))) {
					PrintWriter pr=response.getWriter();
					pr.println("Invalid Login");
					return;
				}
				}
				HttpSession session = request.getSession(false);
				// Without a session the reply is Invalid Login and no service runs.
				if (session != null) {
					UserDetails user = (UserDetails) session.getAttribute("user");
					Organization org=user.getOrganization();
					WareHouseManager.create(org.getOrgId(), org.getOrgName());
					event.setParameter("_orgId", org.getOrgId());
					event.setParameter("_orgName", org.getOrgName());
					event.setParameter("_userId", user.getUserId());
					System.out.println("***********************************\n\n");
					System.out.println("serviceId---->\t"+serviceId +"\n userId---->\t"+user.getUserId()+"\n Time---->\t"+new Date());
					System.out.println("\n\n************************************");
				} else {
					response.getWriter().println("Invalid Login");
					return;
				}
				ReflectionUtils.instantiateAndInvoke(serviceClassName, event);
				// After an inline login the session is invalidated, whether that login created it
				// or it existed before.
				if ("ok".equals(chkLogin))
					session.invalidate();
				// The writer is closed only after a dispatched service returns; the early returns
				// write straight to the response writer.
				event.closeWriter();
			} else {
				 // An unregistered id only produces a console message, and nothing is written to
				 // the response body.
				 System.out.println("Service Id is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions are printed and also sent to the bramezo logger as text, without a stack
			// trace.
			LOGGER.error(e.toString());
		}
	}

	public void destroy() {
		MongoDBManager manager = MongoDBManager.getInstance();
		if(manager != null)
			manager.destroy();	
	} // End of Method
}
