package com.cryptomanager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/*
 * Stand-in for the maker's com.cryptomanager.CryptoHandler (outside library, not in this source).
 * The settings files ship plain here, so this returns the file's content as it is; no decryption.
 */
public class CryptoHandler {

	public static String getDecryptedFileContent(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
