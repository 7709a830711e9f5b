// Stand-in for the platform's temp file output: collects written bytes, then keeps them in the temp file cache.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;

public class TempFileOutput {
    private final String name;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    TempFileOutput(String name) {
        this.name = name;
    }

    public void write(byte[] bytes) {
        content.write(bytes, 0, bytes.length);
    }

    public String saveAsUrl() {
        return TempFileCache.save(name, content.toByteArray());
    }
}
