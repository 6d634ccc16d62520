// Stand-in for the server's utility classes: holds only what this code calls.
package com.sap.core.jpaas.security.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

	/**
	 * Makes the missing folders and the file, holding an empty JSON object, when it doesn't exist.
	 */
	public static File getOrCreateJsonFile(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			File parent = file.getAbsoluteFile().getParentFile();
			Files.createDirectories(parent.toPath());
			Files.write(file.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	public static String readFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void writeFile(File file, String contents) {
		try {
			Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
