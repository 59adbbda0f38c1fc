/*
 * Stand-in for the platform host: the attachment file service. Files are stored under a folder of
 * this machine: the input's setting "fileRoot" (default target/fileservice). Download URLs are
 * resolved back to the stored file; nothing serves them.
 */
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;

/**
 * Maps each service path to a file under root(), which is read from the input's settings on every
 * call. resolve turns a download URL back into that file, following an attachId through the stored
 * row's downloadurl. batchDownload writes one zip entry per requested file, prefixes files in a
 * directory with the directory name, and finishes the zip without closing the caller's stream.
 */
public class HostFileService implements FileService {

    public static File root() {
        String root = HostInput.section("settings").getString("fileRoot");
        return new File(root == null ? "target/fileservice" : root);
    }

    public static File file(String path) {
        return new File(root(), path);
    }

    /**
     * The stored file that a download URL stands for: "…?path=<path>", or "…?attachId=<id>" where the
     * id is Base64 of "<row id>@<entity>" and the row's "downloadurl" holds the path; or a stored path.
     */
    public static File resolve(String url) {
        if (url.contains("attachId=")) {
            String attachId = url.substring(url.indexOf("attachId=") + 9).split("&")[0];
            String[] owner = new String(Base64.getDecoder().decode(attachId), StandardCharsets.UTF_8).split("@");
            return resolve(DataStore.find(owner[1], owner[0]).getString("downloadurl"));
        }
        String path = url.contains("path=") ? url.substring(url.indexOf("path=") + 5) : url;
        if (path.contains("&")) {
            path = path.substring(0, path.indexOf('&'));
        }
        try {
            return file(URLDecoder.decode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String upload(FileItem item) {
        File target = file(item.getPath());
        target.getParentFile().mkdirs();
        try (InputStream in = item.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("upload " + item.getPath(), e);
        }
        return item.getPath();
    }

    @Override
    public void delete(String path) {
        file(path).delete();
    }

    @Override
    public boolean exists(String path) {
        return file(path).isFile();
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File f : dir == null ? new BatchDownloadRequest.File[0] : dir.getFiles()) {
                    add(zip, dir.getName() + "/" + f.getName(), f.getUrl());
                }
            }
            for (BatchDownloadRequest.File f : request.getFiles()) {
                add(zip, f.getName(), f.getUrl());
            }
            zip.finish();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void add(ZipOutputStream zip, String name, String url) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(resolve(url))) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                zip.write(buf, 0, n);
            }
        }
        zip.closeEntry();
    }
}
