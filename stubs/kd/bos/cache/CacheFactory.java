/* Stand-in for the platform host: its caches; temporary files are kept in the file service. */
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class CacheFactory {

    public static CacheFactory getCommonCacheFactory() {
        return new CacheFactory();
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public static class TempFileCache {
        /**
         * The timeout is ignored here, so the upload never expires, unlike the platform's
         * temporary cache, which drops the file after it.
         */
        public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
            String path = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "tempfile/" + System.nanoTime() + "/" + name, in));
            return UrlService.getAttachmentFullUrl(path);
        }
    }
}
