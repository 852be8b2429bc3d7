/*
 * Signs text with HMAC-SHA1, keyed by the UTF-8 bytes of the key given at construction, and
 * returns the digest as Base64 text on one line.
 */
package auth.sign;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner implements Signer {

    private final String key;


    public HmacSigner(String key) {
        this.key = key;
    }

    private String hmacBase64(String text, String password) {
        byte[] buf = hmacBytes(text, password);

        // A failed HMAC gives an empty signature instead of null.
        if (buf == null)
            return "";

        // Base64.DEFAULT breaks output into lines, so newlines are removed; the 20-byte digest
        // gives 28 characters.
        return Base64.encodeToString(buf, Base64.DEFAULT).replaceAll("\n", "");
    }

    private byte[] hmacBytes(String text, String password) {

        // Stays null when any of the caught exceptions occurs.
        byte[] result = null;

        try {
            byte[] keyBytes = password.getBytes("utf-8");
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(text.getBytes("utf-8"));

            result = rawHmac;

        } catch (UnsupportedEncodingException e) {


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return result;

    }


    @Override
    public String sign(String content) {
        return hmacBase64(content, key);
    }
}
