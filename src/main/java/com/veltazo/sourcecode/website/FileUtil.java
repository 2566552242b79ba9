package com.veltazo.sourcecode.website;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The file calls of the screen: the storage root, and checking, making and writing paths. */
public class FileUtil {

	public static String getExternalStorageDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isExistFile(String path) {
		return new File(path).exists();
	}

	public static void makeDir(String path) {
		new File(path).mkdirs();
	}

	/** Writes text to path, creating missing parent folders and replacing a file already there. */
	public static void writeFile(String path, String text) {
		File file = new File(path);
		makeDir(file.getParent());
		try (FileWriter writer = new FileWriter(file, false)) {
			writer.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
