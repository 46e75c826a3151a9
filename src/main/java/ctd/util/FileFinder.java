/*
 * Recursively collects files under a directory whose names end with a given suffix, descending
 * depth first into subdirectories.
 */
package ctd.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 在目录及其子目录中查找指定后缀的文件
 */
public class FileFinder {

	public static List<File> search(String dir, String suffix) {
		List<File> result = new ArrayList<File>();
		search(new File(dir), suffix, result);
		return result;
	}

	private static void search(File dir, String suffix, List<File> result) {
		// listFiles gives null for a non-directory or an unreadable one, which is then silently
		// skipped.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				search(f, suffix, result);
			} else if (f.getName().endsWith(suffix)) {
				result.add(f);
			}
		}
	}
}
