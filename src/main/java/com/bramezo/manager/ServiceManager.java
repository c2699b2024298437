/*
 * Base class for the manager actions. Each instance gets an m_mongoMgr at construction, chosen
 * from MongoDBServerConfig settings, and execute does nothing.
 */
package com.bramezo.manager;

import com.bramezo.db.MongoDBManager;
import com.bramezo.db.MongoDBServerConfig;
import com.bramezo.web.utils.Action;
import com.bramezo.web.utils.ActionEvent;

public class ServiceManager extends Action {
	protected MongoDBManager m_mongoMgr = null;

	public ServiceManager() throws Exception {
		this.setMongoMgr();
	}

	/**
	 * If the connect flag equals "true", the six-argument getInstance is used with host, database,
	 * user, password, options and that flag. Otherwise a non-empty replica-set list selects the
	 * four-argument form. If neither applies, a single host is used with its port parsed as an
	 * integer.
	 */
	protected void setMongoMgr() {
		try {
			if (MongoDBServerConfig.OBJECTROCKET_CONNECT.getValue() != null
					&& MongoDBServerConfig.OBJECTROCKET_CONNECT.getValue().equals("true")) {
				m_mongoMgr = MongoDBManager.getInstance(MongoDBServerConfig.OBJECTROCKET_IP.getValue(),
						MongoDBServerConfig.OBJECTROCKET_DATABASE.getValue(),
						MongoDBServerConfig.OBJECTROCKET_USER.getValue(),
						MongoDBServerConfig.OBJECTROCKET_PWD.getValue(),
						MongoDBServerConfig.OBJECTROCKET_OPTIONS.getValue(),
						MongoDBServerConfig.OBJECTROCKET_CONNECT.getValue());
			} else if (MongoDBServerConfig.REPLICA_SET_IPS.getValue() != null
					&& !MongoDBServerConfig.REPLICA_SET_IPS.getValue().equals("")) {
				m_mongoMgr = MongoDBManager.getInstance(MongoDBServerConfig.REPLICA_SET_IPS.getValue(),
						MongoDBServerConfig.DATABASE.getValue(), MongoDBServerConfig.USER.getValue(),
						MongoDBServerConfig.PWD.getValue());
			} else {
				m_mongoMgr = MongoDBManager.getInstance(MongoDBServerConfig.IP_ADDRESS.getValue(),
						Integer.parseInt(MongoDBServerConfig.PORT.getValue()),
						MongoDBServerConfig.DATABASE.getValue(), MongoDBServerConfig.USER.getValue(),
						MongoDBServerConfig.PWD.getValue());
			}
		} catch (Exception ex) {
			// Connection errors are printed and swallowed, which leaves m_mongoMgr null for the
			// subclass handlers.
			System.out.println("Exception occured while trying to connect to the MongoDB -->" + ex.toString());
		}
	}

	public MongoDBManager getMongoMgr() {
		return this.m_mongoMgr;
	}

	@Override
	public void execute(ActionEvent acevent) throws Exception {

	}
}
