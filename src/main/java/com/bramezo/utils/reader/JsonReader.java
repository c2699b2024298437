/*
 * Parses a JSON file into a Jackson tree once, during construction, and then returns that same
 * tree on each call; the constructor creates the mapper before read uses it.
 */
package com.bramezo.utils.reader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonReader {
	
	private String m_path = null;
	private ObjectMapper m_objMapper = null;
	private JsonNode m_jNode = null;
	

	public JsonReader(String path) throws IOException
	{
		this.m_path = path;
		setObjectMapper();
		read();
	}

	private void setObjectMapper() 
	{
		m_objMapper = new ObjectMapper();
	}

	private void read() throws JsonProcessingException, IOException
	{
        File file = new File(m_path); 
        
        // A missing path raises FileNotFoundException, so a constructed reader always holds a
        // parsed node.
        if(file.exists())
        	m_jNode = m_objMapper.readValue(file, JsonNode.class);
        else
        	throw new FileNotFoundException("File not Exist: " + m_path);
	}
	
	public JsonNode getJsonNode() throws JsonProcessingException, IOException
	{
		return m_jNode;
	}
}
