package bmbi.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Stand-in for the maker's bmbi.common.WareHouseManager: keeps the warehouse of each signed-in organisation. */
public class WareHouseManager {

	private static final Map<String, String> organisations = new ConcurrentHashMap<String, String>();

	public static void create(String orgId, String orgName) {
		organisations.putIfAbsent(orgId, orgName);
	}
}
