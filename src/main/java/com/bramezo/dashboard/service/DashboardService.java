/*
 * Builds the dashboard navigation tree sent back as JSON for one organisation's warehouse.
 * getDashboardData loads the published dashboard config and keeps only its first publisher. Org
 * admins get that tree whole. For anyone else, getRequiredPackageDeatils collects the leaves
 * matching the session's accessible ids into the static allNodes, and
 * getSelectedNodePackageDetails rebuilds a reduced tree holding only those leaves under copies of
 * their package folders.
 */
package com.bramezo.dashboard.service;

import bmbi.common.WareHouseManager;
import bmbi.itf.IWareHouse;
import bmbi.metadata.utils.MetadataProcessor;

import com.bramezo.logger.Logger;
import com.bramezo.logger.LoggingManager;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardService extends ServiceManager {

	/**
	 * Accumulator of matched leaf nodes shared by every request; it is reset and filled only
	 * inside the synchronized getRequiredPackageDeatils call.
	 */
	private static ArrayNode allNodes = null;
	private static Logger LOGGER = LoggingManager.getLoggerByName("bramezo");
	
	public DashboardService() throws Exception {
		
	}

	@SuppressWarnings("deprecation")
	public void getDashboardData(ActionEvent event) throws IOException, JSONException {
		// Passing false never creates a session; without one, nothing is written to the response.
		HttpSession session = event.getSession(false);
		JSONObject res = new JSONObject();
		if (session != null) {
			try {
				// Published dashboard ids the user may open; each entry is later cast to String.
				JSONArray accesibleItems = (JSONArray) session.getAttribute("olap");
				String isOrgAdmin = (String) session.getAttribute("isOrgAdmin");
				String orgId = event.getParameter("_orgId");
				IWareHouse wareHouse = WareHouseManager.getWareHouse(orgId);
				MetadataProcessor metadataProcessor = wareHouse.getMetadataProcessor();
				JsonNode publisherConfigNode = metadataProcessor.getPublishedDashboardConfigNode();
				JsonNode publisherNodes = publisherConfigNode.get("publishers");
				// The first publisher is wrapped in a one-element array, so both branches return
				// the same shape.
				JsonNode tempObj = publisherNodes.get(0);
				ArrayNode tree = JsonNodeFactory.instance.arrayNode();
				tree.add(tempObj);
				ArrayNode finalTree = null;
				if(isOrgAdmin.equalsIgnoreCase("true")) {
					finalTree = tree;
				}else {
					finalTree = getRequiredPackageDeatils(tree, accesibleItems);
				}
				// success is false when pruning caught an exception and returned null; an
				// exception above skips data entirely.
				res.put("success", finalTree != null);
				res.put("data", finalTree);
			} catch (Exception e) {
				res.put("success", false);
				e.printStackTrace();
				LOGGER.error(e.toString());
			}
			event.print(res.toString());
		}
	}

	/**
	 * Returns the publisher pruned to the leaves whose ids match any accessible id
	 * case-insensitively, or null if rebuilding fails; it is synchronized because the static
	 * allNodes is rebuilt here.
	 */
	private static synchronized ArrayNode getRequiredPackageDeatils(JsonNode treeObj, JSONArray accesibleItems)
			throws JSONException {
		allNodes = JsonNodeFactory.instance.arrayNode();
		ArrayNode modifiedtree = null;
		for (int i = 0; i < accesibleItems.length(); i++) {
			String publishedId = (String) accesibleItems.get(i);
			// Every id triggers a full search from the top-level children, so duplicate ids add
			// the same leaf twice.
			JsonNode obj = treeObj.get(0).get("children");
			traverseTree(obj, publishedId);
		}
		try {
			modifiedtree = getSelectedNodePackageDetails(allNodes,treeObj);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.toString());
		}
		return modifiedtree;
	}

	/**
	 * Walks depth first: an object that is a matching leaf is collected, an array is scanned
	 * element by element, and a folder recurses through eachChild, which needs a children field.
	 */
	private static void traverseTree(JsonNode childNodeObj, String publishedId) {
		if (!childNodeObj.isArray() && childNodeObj.get("leaf").getValueAsText().equalsIgnoreCase("true")) {
			if (childNodeObj.get("id").getValueAsText().equalsIgnoreCase(publishedId)) {
				allNodes.add(childNodeObj);
			}

		} else if (childNodeObj.isArray()) {
			for (int i = 0; i < childNodeObj.size(); i++) {
				JsonNode obj = childNodeObj.get(i);
				if (obj != null) {
					if (obj.get("leaf").getValueAsText().equalsIgnoreCase("true")) {
						if (obj.get("id").getValueAsText().equalsIgnoreCase(publishedId)) {
							allNodes.add(obj);
							// Within one array, scanning stops at the first matching leaf, so a
							// later sibling with the same id is not collected.
							break;
						}
					} else {
						eachChild(obj, publishedId);
					}
				}
			}

		} else {
			eachChild(childNodeObj, publishedId);
		}
	}

	private static void eachChild(JsonNode obj, String publishedId) {
		JsonNode arr = obj.get("children");
		for (int j = 0; j < arr.size(); j++) {
			JsonNode item = arr.get(j);
			traverseTree(item, publishedId);
		}
	}
	
	/**
	 * Each leaf joins an already-copied folder whose id equals its package name; otherwise a new
	 * chain of copied folders is built from its packageKey. The result is a copy of the root
	 * holding only these chains.
	 */
	private static ArrayNode getSelectedNodePackageDetails(ArrayNode selectedNodes, JsonNode treeObj)
			throws JsonParseException, IOException {
		ArrayNode modifiedtree = JsonNodeFactory.instance.arrayNode();
		ArrayNode treeChildren = JsonNodeFactory.instance.arrayNode();
		for (int i = 0; i < selectedNodes.size(); i++) {
			ObjectNode node = (ObjectNode) selectedNodes.get(i);
			String publishedKey = node.get("publishedDashboardId").getValueAsText();
			String packageName = publishedKey.split("/")[0];
			if (packageName != null) {
				boolean isExist = searchAndAppendToNewTreeChildren(packageName, treeChildren, node);
				/*
				 * If node does not exist then we need to find which packages this node belongs
				 * to and whether those packages folders already exists If not we need to create
				 * and add this node
				 */
				if (!isExist) {
					JsonNode pkg = getDashboardPackage(packageName, treeObj);
					if (pkg != null) {
						String packageKey = pkg.get("packageKey").getValueAsText();
						String pattern = "[.]";
						// For a packageKey of [Root].[Sales].[EU], the keys become Root, Sales and
						// EU. Root is skipped, Sales is copied with empty children and becomes the
						// chain head, and EU is copied holding the leaf and hung under Sales.
						String[] keys = Pattern.compile(pattern).split(packageKey);
						ArrayNode tempNode = JsonNodeFactory.instance.arrayNode();
						for (int j = 0, k = keys.length; j < k; j++) {
							String packName = keys[j].replace("[", "").replace("]", "").trim();
							if (!packName.equalsIgnoreCase("Root")) {
								ObjectNode nodeObj = JsonNodeFactory.instance.objectNode();
								nodeObj = (ObjectNode) getDashboardPackage(packName, treeObj);
								ObjectMapper objMapper = new ObjectMapper();
								JsonFactory factory = objMapper.getJsonFactory();
								// Serialising and reparsing yields a detached copy, so replacing
								// its children leaves the original tree untouched.
								JsonParser jp = factory.createJsonParser(nodeObj.toString());
								ObjectNode actualObj = (ObjectNode) objMapper.readTree(jp);
								if (j == k - 1) {
									ArrayNode tempArr = JsonNodeFactory.instance.arrayNode();
									tempArr.add(node);
									actualObj.put("children", tempArr);
								} else {
									actualObj.put("children", JsonNodeFactory.instance.arrayNode());
								}
								buildTree(actualObj, tempNode, treeObj);
							}
						}
						treeChildren.add(tempNode.get(0));
					}

				}
			}
		}
		ObjectMapper objMapper = new ObjectMapper();
		JsonFactory factory = objMapper.getJsonFactory();
		JsonParser jp = factory.createJsonParser(treeObj.get(0).toString());
		ObjectNode tempTreeObj = (ObjectNode) objMapper.readTree(jp);
		tempTreeObj.put("children", treeChildren);
		modifiedtree.add(tempTreeObj);
		return modifiedtree;
	}

	/**
	 * Appends the leaf to the first folder in the rebuilt tree whose id equals packageName; it
	 * returns false when there is none yet.
	 */
	private static boolean searchAndAppendToNewTreeChildren(String packageName, ArrayNode treeChildren, ObjectNode node) {
		ObjectNode pack = (ObjectNode) traverseTreeTogetPackage(treeChildren, packageName);
		if (pack != null) {
			ArrayNode children = (ArrayNode) pack.get("children");
			children.add(node);
			return true;
		}
		return false;
	}

	/**
	 * Checks each top-level child of the original root in order and returns the first folder whose
	 * id matches, or null.
	 */
	private static JsonNode getDashboardPackage(String packageName, JsonNode treeObj) {
		JsonNode obj = treeObj.get(0).get("children");
		JsonNode pkg = null;
		for (int i = 0; i < obj.size(); i++) {
			JsonNode tempObj = obj.get(i);
			pkg = traverseTreeTogetPackage(tempObj, packageName);
			if (pkg != null) {
				break;
			}
		}
		return pkg;
	}

	/**
	 * Leaves never match. A folder either matches by id or has its children searched, and in an
	 * array the first non-null hit wins.
	 */
	private static JsonNode traverseTreeTogetPackage(JsonNode obj, String packageName) {
		JsonNode newNode = null;
		if (!obj.isArray()) {
			if (obj.get("leaf").getValueAsText().equalsIgnoreCase("false")) {
				if (obj.get("id").getValueAsText().equalsIgnoreCase(packageName)) {
					newNode = obj;
				} else {
					newNode = traverseTreeTogetPackage(obj.get("children"), packageName);
				}

			}
		} else {
			for (int i = 0; i < obj.size(); i++) {
				JsonNode tempObj = obj.get(i);
				newNode = traverseTreeTogetPackage(tempObj, packageName);
				if (newNode != null) {
					break;
				}
			}
		}
		return newNode;
	}

	/**
	 * The first node becomes the chain head, and each later node replaces the children of the node
	 * getChild finds, so the folders nest in key order.
	 */
	private static void buildTree(JsonNode nodeObj, ArrayNode newTree, JsonNode treeObj) {

		if (!nodeObj.get("text").getValueAsText().equalsIgnoreCase("Root")) {
			
			if (newTree.size() == 0) {
				newTree.add(nodeObj);
			} else {
				JsonNode topNode = newTree.get(0);
				ObjectNode tempNode = (ObjectNode) getChild(topNode);
				ArrayNode tempArr = JsonNodeFactory.instance.arrayNode();
				tempArr.add(nodeObj);
				tempNode.put("children", tempArr);
			}	
		}
	}

	/**
	 * Returns the node itself when it has no children, or else its first direct child without
	 * children, or else the result of descending further. In the single-child chains built here,
	 * this is the deepest node.
	 */
	private static JsonNode getChild(JsonNode item) {
		JsonNode obj = item;
		if (!item.isArray()) {
			if (item.get("children").size() == 0) {
				return obj;
			} else {
				for (int j = 0; j < item.get("children").size(); j++) {
					JsonNode child = item.get("children").get(j);
					if (child.get("children").size() == 0) {
						obj = child;
						break;
					}
					obj = getChild(child);
				}	
			}

		}
		return obj;
	}

}
