/*
 * Stand-in for framework.util.FileUtil of an outside framework library that no registry serves:
 * copies a file or folder into a target folder.
 */
package framework.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	/** Copies src (a file, or a folder with its content) into the folder dest, made if missing. */
	public static void copy(File src, File dest) throws IOException {
		if (!dest.exists() && !dest.mkdirs()) {
			throw new IOException("cannot make " + dest);
		}
		File target = new File(dest, src.getName());
		if (src.isDirectory()) {
			File[] children = src.listFiles();
			target.mkdirs();
			if (children != null) {
				for (File c : children) {
					copy(c, target);
				}
			}
		} else {
			Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
