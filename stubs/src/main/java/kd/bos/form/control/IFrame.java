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

    public void postMessage(IFrameMessage message) {
        Session.current().print("[iframe] " + getKey() + " message: " + JSON.toJSONString(message));
    }
}
