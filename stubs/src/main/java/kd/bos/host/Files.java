// Part of the stand-in platform: the file service's storage, files in a folder under java.io.tmpdir.
package kd.bos.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public final class Files {
    /**
     * Kept files are written to the local disk rather than to the platform's file server, and
     * nothing in this class ever deletes them.
     */
    private static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "conbs-files");

    private Files() {
    }

    /** Keeps a file and returns its url (its path in the file service). */
    public static String put(String name, byte[] content) {
        return putAt("/" + UUID.randomUUID().toString().replace("-", "") + "/" + name, content);
    }

    /** Keeps a file at a file service path (url) and returns the url. */
    public static String putAt(String url, byte[] content) {
        try {
            Path file = ROOT.resolve(url.substring(1));
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.write(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** The file behind a file service path, or behind a url that carries it as "path=". */
    public static Path path(String url) {
        int at = url.indexOf("path=");
        String path = at < 0 ? url : URLDecoder.decode(url.substring(at + 5), StandardCharsets.UTF_8);
        return ROOT.resolve(path.replaceFirst("^/+", ""));
    }
}
