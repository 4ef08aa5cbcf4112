/*
 * Reads the whole file at the given path into memory as bytes.
 */
package com.ca.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	public static byte[] readBytesFromFile(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
