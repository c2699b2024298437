package bmbi.metadata.utils;

import java.io.File;
import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/*
 * Stand-in for the maker's bmbi.metadata.utils.MetadataProcessor (the BI warehouse's metadata, an
 * outside engine not rebuilt here): reads the organisation's published dashboard tree, kept as JSON
 * in publishedDashboardConfig.json of the warehouse's folder.
 */
public class MetadataProcessor {

	private final File folder;

	public MetadataProcessor(File folder) {
		this.folder = folder;
	}

	public JsonNode getPublishedDashboardConfigNode() throws IOException {
		return new ObjectMapper().readTree(new File(folder, "publishedDashboardConfig.json"));
	}
}
