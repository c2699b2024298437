/*
 * Collects a request's plain parameters first. For a multipart request it then reads every part: a
 * part with no submitted file name becomes a text parameter and overrides a same-named one, and a
 * part with a non-empty file name is copied to disk and recorded under its field name. Lookups are
 * plain map reads that return null for an unknown key.
 */
package com.bramezo.web.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;

/**
 * The fields and files of a multipart request. Each uploaded file is written under the temporary
 * folder's {location} folder, in a folder of its own, with the name it was sent with.
 */
public class MultipartMap {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Map<String, File> files = new HashMap<String, File>();

	public MultipartMap(HttpServletRequest request, String location) throws ServletException, IOException {
		for (String key : request.getParameterMap().keySet())
			parameters.put(key, request.getParameter(key));
		String contentType = request.getContentType();
		// A request that is not multipart stops here with its plain parameters only, because
		// getParts fails on such a request.
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/"))
			return;
		for (Part part : request.getParts()) {
			String fileName = part.getSubmittedFileName();
			if (fileName == null) {
				try (InputStream input = part.getInputStream()) {
					parameters.put(part.getName(), IOUtils.toString(input, StandardCharsets.UTF_8));
				}
			} else if (!fileName.isEmpty()) {
				// Every file gets a fresh folder named upload plus a random suffix, so two uploads
				// with the same name never meet; Files.copy would throw if the target already
				// existed.
				File folder = Files.createTempDirectory(Files.createDirectories(
						new File(System.getProperty("java.io.tmpdir"), location).toPath()), "upload").toFile();
				// getName keeps only the last path element of the sent name, so a name with
				// folders lands directly in the new folder.
				File file = new File(folder, new File(fileName).getName());
				try (InputStream input = part.getInputStream()) {
					Files.copy(input, file.toPath());
				}
				// A second file under the same field name replaces the first in the map, while
				// both stay on disk.
				files.put(part.getName(), file);
			}
		}
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public File getFile(String name) {
		return files.get(name);
	}
}
