// Stand-in for the platform's embedded page control: the address it shows and the messages posted to it (printed).
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.IFrameMessage;
import kd.bos.host.Session;

public class IFrame extends Control {
    private String src;

    public void setSrc(String src) {
        this.src = src;
        Session.current().print("[iframe] " + getKey() + " shows " + src);
    }

    /** A user's click in the embedded page: the stand-in browser requests the page's address and prints the answer. */
    @Override
    public void click() {
        try (java.io.InputStream in = new java.net.URL(src).openStream()) {
            Session.current().print("[iframe] " + getKey() + " page: " + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void postMessage(IFrameMessage message) {
        Session.current().print("[iframe] " + getKey() + " message: " + JSON.toJSONString(message));
    }
}
