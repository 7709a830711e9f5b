// Stand-in for the platform's signing helper for web office servers: SHA-256 and HMAC-SHA256, as hex.
package kd.bos.svc.attachment.wps.pri.sign;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMacUtils {
    public static String getSHA256StrJava(byte[] content) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-256").digest(content));
    }

    public static String HMACSHA256(String data, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
