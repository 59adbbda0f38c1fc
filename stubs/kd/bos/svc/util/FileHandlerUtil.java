/* Stand-in for the platform host: local working folders and zips of them. */
package kd.bos.svc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileHandlerUtil {

    public static File createSaveDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix).toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Zips the folder's files into <fileName><suffix> beside the folder and returns its path. */
    public static String createZipForLocal(String fileName, String suffix, File dir, boolean deleteFiles) {
        File zipFile = new File(dir.getParentFile(), fileName + suffix);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : dir.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return zipFile.getAbsolutePath();
    }
}
