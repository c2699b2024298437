package bmbi.common;

import bmbi.itf.IWareHouse;
import bmbi.metadata.utils.MetadataProcessor;
import bmbi.util.AbsolutePath;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in for the maker's bmbi.common.WareHouseManager: keeps the warehouse of each signed-in
 * organisation; its metadata lies in AppRepo/warehouse/<orgId>/ under the webapp.
 */
public class WareHouseManager {

	private static final Map<String, String> organisations = new ConcurrentHashMap<String, String>();

	public static void create(String orgId, String orgName) {
		organisations.putIfAbsent(orgId, orgName);
	}

	public static IWareHouse getWareHouse(String orgId) {
		if (!organisations.containsKey(orgId))
			return null;
		MetadataProcessor metadata = new MetadataProcessor(new File(AbsolutePath.getInstance().getPath(), "AppRepo/warehouse/" + orgId));
		return () -> metadata;
	}
}
