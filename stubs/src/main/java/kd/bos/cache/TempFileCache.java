// Stand-in for the platform's temp file cache.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.host.Files;
import kd.bos.url.UrlService;

/**
 * Files kept under the stand-in's file folder (kd.bos.host.Files), reached by a
 * "tempfile/download.do?path=..." url; they do not expire.
 */
public class TempFileCache {
    /** Keeps the content and returns its url, relative to the server. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            return save(name, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        return UrlService.getDomainContextUrl() + "/" + saveAsUrl(name, in, timeout);
    }

    static String save(String name, byte[] content) {
        return "tempfile/download.do?path=" + URLEncoder.encode(Files.put(name, content), StandardCharsets.UTF_8);
    }

    public TempFileOutput newOutput(String name, int timeout) {
        return new TempFileOutput(name);
    }

    public InputStream getInputStream(String url) {
        try {
            return java.nio.file.Files.newInputStream(Files.path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return java.nio.file.Files.isRegularFile(Files.path(url));
    }

    public void remove(String url) {
        try {
            java.nio.file.Files.deleteIfExists(Files.path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
