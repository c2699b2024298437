/*
 * Builds tree data for a four-level hierarchy of programs, waves, projects and initiatives, and
 * writes it to the response as a JSON object with success and data. Each level is fetched from the
 * same collection by the bundleId given at its position in the request's hierarchyConfig list (0
 * program, 1 wave, 2 project, 3 initiative), excluding trashed records, and flattened into key,
 * title and bundleId nodes. Children are attached to parents by comparing a parent's key with an
 * id inside the child's program list, whose entries 0, 1 and 2 hold program, wave and project ids.
 * The four request handlers write nothing when the request has no session.
 */
package com.bramezo.program;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.bramezo.db.MongoCollection;
import com.bramezo.manager.ServiceManager;
import com.bramezo.web.utils.ActionEvent;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.node.ArrayNode;
import org.json.JSONException;

public class ProgramServices extends ServiceManager{
	
	private static ArrayNode allPrograms = null ;
	/**
	 * All four fetchers aggregate this one collection; levels are told apart only by bundleId.
	 */
	private String m_collectionName = null;
	
	public ProgramServices() throws Exception {
		this.m_collectionName = MongoCollection.THREAD
		.getCollectionName();
	}
	
	/**
	 * Returns a flat list of programs; the config list names extra recentData fields copied onto
	 * each one.
	 */
	public void getProgramData(ActionEvent event) throws IOException, JSONException{
	HttpSession session = event.getSession(false);
	if(session!=null){
		BasicDBList data = event
				.getBasicDBList("hierarchyConfig");
		BasicDBList config = event
				.getBasicDBList("config");
		// hierarchyConfig must be non-empty; its first entry supplies the program bundleId.
		BasicDBObject progConfig= (BasicDBObject) data.get(0);
		BasicDBList programs = getPrograms(progConfig, config);
		DBObject responseObject = new BasicDBObject();
		responseObject.put("success", true);
		responseObject.put("data", programs);
		event.getWriter().print(responseObject.toString());
	}
		
	}
	
	/**
	 * Nests waves under programs; programs are fetched without extra fields, waves with those
	 * named in config.
	 */
	public void getWaveData(ActionEvent event) throws IOException, JSONException{
		HttpSession session = event.getSession(false);
		if(session!=null){
			BasicDBList data = event
					.getBasicDBList("hierarchyConfig");
			BasicDBObject progConfig= (BasicDBObject) data.get(0);
			BasicDBObject waveConfig= (BasicDBObject) data.get(1);
			BasicDBList config = event
					.getBasicDBList("config");
			BasicDBList programs = getPrograms(progConfig, new BasicDBList());
			BasicDBList waves = getWaves(waveConfig, config);
			BasicDBList treeData=new BasicDBList();
			for (Object program : programs) {
				BasicDBList children=new BasicDBList();
				String programId=((BasicDBObject) program).getString("key");
				for (Object wave : waves) {
					// A wave's parent is the id in the first entry of its program list, e.g. a
					// wave whose program list starts with id P1 joins the program with key P1, the
					// two compared as strings.
					BasicDBList progOfWave=(BasicDBList) ((BasicDBObject)wave).get("program");
					BasicDBObject obj1OfProgOfWave=(BasicDBObject) progOfWave.get(0);
					String progIdOfWave=obj1OfProgOfWave.getString("id");
					// Only the add is conditional; the three puts run for every wave, so children
					// is attached to the program even while it stays empty.
					if(programId.equals(progIdOfWave))
					children.add(wave);
					((BasicDBObject)program).put("isFolder", true);
					((BasicDBObject)program).put("hideCheckbox", true);
					((BasicDBObject)program).put("children", children);
				}
				// Programs left without any wave are omitted from the response.
				if(children.size()>0)
					treeData.add(program);
			}
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", true);
			responseObject.put("data", treeData);
			event.getWriter().print(responseObject.toString());
		}		
	}	
	
	/**
	 * Three levels: projects go under waves by the id in entry 1 of their program list, waves
	 * under programs by entry 0.
	 */
	public void getProjectData(ActionEvent event) throws IOException, JSONException{
		HttpSession session = event.getSession(false);
		if(session!=null){
			
			BasicDBList data = event
					.getBasicDBList("hierarchyConfig");
			BasicDBList config = event
					.getBasicDBList("config");
			BasicDBObject progConfig= (BasicDBObject) data.get(0);
			BasicDBObject waveConfig= (BasicDBObject) data.get(1);
			BasicDBObject projectConfig= (BasicDBObject) data.get(2);
			BasicDBList programs = getPrograms(progConfig, new BasicDBList());
			BasicDBList waves = getWaves(waveConfig, config);
			BasicDBList projects = getProjects(projectConfig, config);
			BasicDBList treeData=new BasicDBList();
			for (Object program : programs) {
				BasicDBList progChildren=new BasicDBList();
				BasicDBList children=new BasicDBList();
				String programId=((BasicDBObject) program).getString("key");
				for (Object wave : waves) {
					
					String waveId=((BasicDBObject) wave).getString("key");
					// The wave's children are rebuilt on each program pass, so the project scan
					// runs programs times waves times projects times, e.g. 3, 4 and 10 give 120
					// checks.
					BasicDBList waveChildren=new BasicDBList();
					for (Object project : projects) {
							BasicDBList waveOfProject=(BasicDBList) ((BasicDBObject)project).get("program");
							BasicDBObject obj2OfProgOfProject=(BasicDBObject) waveOfProject.get(1);
							String waveIdOfProject=obj2OfProgOfProject.getString("id");
							if(waveId.equals(waveIdOfProject))
							waveChildren.add(project);
							((BasicDBObject)wave).put("isFolder", true);
							((BasicDBObject)wave).put("children", waveChildren);
							((BasicDBObject)wave).put("hideCheckbox", true);
						}
					BasicDBList progOfWave=(BasicDBList) ((BasicDBObject)wave).get("program");
					BasicDBObject obj1OfProgOfWave=(BasicDBObject) progOfWave.get(0);
					String progIdOfWave=obj1OfProgOfWave.getString("id");
					// A wave is kept under its program only if it has at least one project, and a
					// program only if it kept a wave.
					if(programId.equals(progIdOfWave)){
						if(waveChildren.size()>0)
						children.add(wave);
					}					
					((BasicDBObject)program).put("isFolder", true);
					((BasicDBObject)program).put("hideCheckbox", true);
					((BasicDBObject)program).put("children", children);
				}
				if(children.size()>0)
					treeData.add(program);
			}
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", true);
			responseObject.put("data", treeData);
			event.getWriter().print(responseObject.toString());
		}
		
	}
	
	/**
	 * Four levels: initiatives go under projects by the id in entry 2 of their program list; only
	 * initiatives carry the config fields.
	 */
	public void getInitiativeData(ActionEvent event) throws IOException, JSONException{
		HttpSession session = event.getSession(false);
		if(session!=null){
			BasicDBList data = event
					.getBasicDBList("hierarchyConfig");
			BasicDBList config = event
					.getBasicDBList("config");
			BasicDBObject progConfig= (BasicDBObject) data.get(0);
			BasicDBObject waveConfig= (BasicDBObject) data.get(1);
			BasicDBObject projectConfig= (BasicDBObject) data.get(2);
			BasicDBObject initiativeConfig= (BasicDBObject) data.get(3);
			BasicDBList programs = getPrograms(progConfig, new BasicDBList());
			BasicDBList waves = getWaves(waveConfig, config);
			BasicDBList projects = getProjects(projectConfig, new BasicDBList());
			BasicDBList initiatives = getInitiatives(initiativeConfig, config);
			// Unlike the other tree builders nothing is pruned here: projects without initiatives,
			// waves without projects and programs without waves are all kept, and the full
			// programs list is returned.
			for (Object program : programs) {
				BasicDBList children=new BasicDBList();;
				String programId=((BasicDBObject) program).getString("key");
				for (Object wave : waves) {
					String waveId=((BasicDBObject) wave).getString("key");
					BasicDBList waveChildren=new BasicDBList();
					for (Object project : projects) {			
						String projectId=((BasicDBObject) project).getString("key");
						BasicDBList projectChildren=new BasicDBList();
						for (Object initiative : initiatives) {
								BasicDBList projectOfInitiative=(BasicDBList) ((BasicDBObject)initiative).get("program");
								// Needs at least three entries in each initiative's program list,
								// which getInitiatives fills from recentData projects.
								BasicDBObject obj3OfProgOfinitiative=(BasicDBObject) projectOfInitiative.get(2);
								String projectIdOfInitiative=obj3OfProgOfinitiative.getString("id");
								if(projectId.equals(projectIdOfInitiative))
								projectChildren.add(initiative);
								((BasicDBObject)project).put("isFolder", true);
								((BasicDBObject)project).put("children", projectChildren);
								((BasicDBObject)project).put("hideCheckbox", true);
							}
						// Each project is checked against every wave, so a project lands under
						// each wave whose key matches entry 1 of its program list.
						BasicDBList waveOfProject=(BasicDBList) ((BasicDBObject)project).get("program");
						BasicDBObject obj2OfProgOfProject=(BasicDBObject) waveOfProject.get(1);
						String waveIdOfProject=obj2OfProgOfProject.getString("id");
						if(waveId.equals(waveIdOfProject)){
						waveChildren.add(project);
						}
						((BasicDBObject)wave).put("isFolder", true);
						((BasicDBObject)wave).put("children", waveChildren);
						((BasicDBObject)wave).put("hideCheckbox", true);
					}
					BasicDBList progOfWave=(BasicDBList) ((BasicDBObject)wave).get("program");
					BasicDBObject obj1OfProgOfWave=(BasicDBObject) progOfWave.get(0);
					String progIdOfWave=obj1OfProgOfWave.getString("id");
					if(programId.equals(progIdOfWave)){
						children.add(wave);}
					((BasicDBObject)program).put("children", children);
					((BasicDBObject)program).put("isFolder", true);
					((BasicDBObject)program).put("hideCheckbox", true);
				}
			}
			DBObject responseObject = new BasicDBObject();
			responseObject.put("success", true);
			responseObject.put("data", programs);
			event.getWriter().print(responseObject.toString());
		}		
	}
	
	/**
	 * Runs a single $match stage on bundleId, parsed as an int so a non-numeric value throws
	 * NumberFormatException, and on isTrash false.
	 */
	public BasicDBList getPrograms(BasicDBObject progConfig, BasicDBList config) throws IOException, JSONException {
		DBObject match = new BasicDBObject(
				"$match",
				new BasicDBObject("bundleId",Integer.parseInt(progConfig.get("bundleId").toString()))
						.append("isTrash", false));
		BasicDBList data = m_mongoMgr
				.aggregate(m_collectionName, match);
		BasicDBList programs = new BasicDBList();
		for (Object each : data) {
			BasicDBObject obj = new BasicDBObject();
			BasicDBObject eachItem = (BasicDBObject) each;
			// id becomes the node key and recentData programname its title; each name in config is
			// copied from recentData under the same key, and a null config adds nothing.
			obj.put("key", eachItem.get("id"));
			BasicDBObject recentData=(BasicDBObject) eachItem.get("recentData");
			obj.put("title", recentData.get("programname"));
			obj.put("bundleId", eachItem.get("bundleId"));
			if (config != null && config.size() > 0) {
				for (int i = 0; i < config.size(); i++) {
					obj.put((String) (config.get(i)),
							recentData.get(config.get(i)));
				}
			}
			programs.add(obj);
		}
		
		return programs;			
	}
	
	/**
	 * Unlike getPrograms, config must be non-null here.
	 */
	public BasicDBList getWaves(BasicDBObject waveConfig, BasicDBList config) throws IOException, JSONException {
		BasicDBList waves = new BasicDBList();
		DBObject match = new BasicDBObject(
				"$match",
				new BasicDBObject("bundleId", Integer.parseInt(waveConfig.get(
						"bundleId").toString())).append("isTrash", false));
		BasicDBList data = m_mongoMgr
				.aggregate(m_collectionName, match);
		BasicDBList dataModel=new BasicDBList();
		// model pairs with config by position: config names the output key, model the recentData
		// field, e.g. config owner with model waveOwner sets owner from recentData waveOwner;
		// model needs at least as many entries as config, and without model no extra fields are
		// added.
		if(waveConfig.containsKey("model"))
			dataModel=(BasicDBList) waveConfig.get("model");
		for (Object each : data) {
			BasicDBObject obj = new BasicDBObject();
			BasicDBObject eachItem = (BasicDBObject) each;
			BasicDBObject recentData = (BasicDBObject) eachItem.get("recentData");
			obj.put("title", recentData.get("wavename"));
			obj.put("key", eachItem.get("id"));
			obj.put("bundleId", eachItem.get("bundleId"));
			// The wave's program list is kept so the tree builders can find its parent program.
			obj.put("program", recentData.get("program"));
			if (config.size() > 0 && dataModel.size() > 0) {
				for (int i = 0; i < config.size(); i++) {
					obj.put((String) (config.get(i)),
							recentData.get(dataModel.get(i)));
				}
			}
			waves.add(obj);
		}

		return waves;
		
	}
	
	/**
	 * config must be non-null; its fields are copied from the top-level record, not from
	 * recentData.
	 */
	public BasicDBList getProjects(BasicDBObject projectConfig, BasicDBList config) throws IOException, JSONException {
		BasicDBList projects = new BasicDBList();
		DBObject match = new BasicDBObject(
				"$match",
				new BasicDBObject("bundleId",Integer.parseInt(projectConfig.get("bundleId").toString())).append("isTrash", false));
		BasicDBList data = m_mongoMgr
				.aggregate(m_collectionName, match);
		for (Object each : data) {
			BasicDBObject obj = new BasicDBObject();
			BasicDBObject eachItem = (BasicDBObject) each;
			BasicDBObject recentData=(BasicDBObject) eachItem.get("recentData");
			obj.put("title", recentData.get("projectname"));
			obj.put("key", eachItem.get("id"));
			obj.put("bundleId", eachItem.get("bundleId"));
			obj.put("program", recentData.get("program"));
			if (config.size() > 0) {
				for (int i = 0; i < config.size(); i++) {
					obj.put((String) (config.get(i)),
							eachItem.get(config.get(i)));
				}
			}
			projects.add(obj);
		}

		return projects;
		
	}
	
	public BasicDBList getInitiatives(BasicDBObject initiativeConfig, BasicDBList config) throws IOException, JSONException {
		BasicDBList initiatives = new BasicDBList();
		DBObject match = new BasicDBObject(
				"$match",
				new BasicDBObject("bundleId",Integer.parseInt(initiativeConfig.get("bundleId").toString()))
						.append("isTrash", false));
		BasicDBList data = m_mongoMgr
				.aggregate(m_collectionName, match);
		for (Object each : data) {
			BasicDBObject obj = new BasicDBObject();
			BasicDBObject eachItem = (BasicDBObject) each;
			BasicDBObject recentData=(BasicDBObject) eachItem.get("recentData");
			obj.put("title", recentData.get("initiativename"));
			obj.put("key", eachItem.get("id"));
			obj.put("bundleId", eachItem.get("bundleId"));
			// The program key is filled from recentData projects, so the tree builders read parent
			// ids from that list.
			obj.put("program", recentData.get("projects"));
			// As in getProjects, extra fields come from the top-level record; a null config adds
			// nothing.
			if (config != null && config.size() > 0) {
				for (int i = 0; i < config.size(); i++) {
					obj.put((String) (config.get(i)),
							eachItem.get(config.get(i)));
				}
			}
			initiatives.add(obj);
		}

		return initiatives;
		
	}
	

}
