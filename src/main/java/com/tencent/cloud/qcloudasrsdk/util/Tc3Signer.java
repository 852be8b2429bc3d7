/*
 * Builds a TC3-HMAC-SHA256 Authorization value for a POST to path / from the request headers and
 * the params' JSON body. sign hashes a canonical request, scopes it to the UTC date and service,
 * and signs it with a key derived from the secret key through a chain of HMAC steps. Fields queued
 * with putExtraHeader sit in a static map until the next call to sign.
 */
package com.tencent.cloud.qcloudasrsdk.util;

import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.common.CommonParams;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Tc3Signer {
    private final static Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * A ConcurrentHashMap, so putExtraHeader may be called from any thread.
     */
    private static Map extraHeaders = new ConcurrentHashMap();

    public static String toHexByte(byte b) {
        // Masking each nibble with 0xF drops sign extension: byte 0xAB gives high 0xA and low 0xB,
        // so ab.
        char[] Digit = {Character.forDigit((b >> 4) & 0xF, 16),
                Character.forDigit(b & 0xF, 16)};
        return new String(Digit);
    }

    public static String toHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            result.append(toHexByte(bytes[i]));
        }
        return result.toString();
    }

    private static byte[] hmacSha256(byte[] key, String msg) {
        Mac hmac_sha256 = null;
        try {
            hmac_sha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key, hmac_sha256.getAlgorithm());
            hmac_sha256.init(secret_key);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return hmac_sha256.doFinal(msg.getBytes(UTF8));
    }

    public static String toJson2(Map map) {
        return new Gson().toJson(map);
    }

    public static void putExtraHeader(String key, String value) {
        extraHeaders.put(key, value);
    }

    private static String sha256Hex(String s) {
        MessageDigest md = null;
        byte[] d = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            d = md.digest(s.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return toHex(d).toLowerCase();
    }

    public static String sign(Map<String, String> headers, CommonParams params) {
        // ************* 步骤 1：拼接规范请求串 *************
        String algorithm = "TC3-HMAC-SHA256";
        String service = params.getService();
        String secretId = params.getSecretId();
        String secretKey = params.getSecretKey();
        long timestamp = params.getTimestamp();
        String timestampText = timestamp + "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 注意时区，否则容易出错
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The timestamp is in seconds; appending 000 turns it into milliseconds for Date, e.g. 5
        // becomes 5000.
        String date = sdf.format(new Date(Long.valueOf(timestampText + "000")));
        // TreeMap sorts headers by their original keys before lowercasing; Content-Type and Host
        // give the lines content-type:... then host:..., and signed headers content-type;host.
        Map treeMap = new TreeMap(headers);
        StringBuilder canonicalReuqestHeaders = new StringBuilder();
        StringBuilder signedHeaders = new StringBuilder();
        for (Iterator it = treeMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();

            canonicalReuqestHeaders.append(((String) entry.getKey()).toLowerCase())
                    .append(":").append("" + ((String) entry.getValue()).toLowerCase()).append("\n");
            signedHeaders.append(((String) entry.getKey()).toLowerCase()).append(";");
        }
        // Drops the trailing semicolon; an empty headers map makes this index -1 and deleteCharAt
        // throws, so at least one header is needed.
        signedHeaders.deleteCharAt(signedHeaders.length() - 1);
        String canonicalHeaders = canonicalReuqestHeaders.toString();
        String signedHeadersStr = signedHeaders.toString().toLowerCase();

        String content;
        // Queued fields are added to the map getBodyParams returns, signed with it, then cleared
        // so they are used once.
        if (extraHeaders != null && extraHeaders.size() > 0) {
            Map extraHeaders = params.getBodyParams();
            extraHeaders.putAll(Tc3Signer.extraHeaders);
            content = toJson2(extraHeaders);
            Tc3Signer.extraHeaders.clear();
        } else {
            content = toJson2(params.getBodyParams());
        }

        // Method, path, empty query, header lines, an empty line, signed header names and the body
        // hash.
        String canonicalRequest = "POST" + "\n"
                + "/" + "\n"
                + "" + "\n"
                + canonicalHeaders + "\n"
                + signedHeadersStr + "\n"
                + sha256Hex(content);
        System.out.println(canonicalRequest);

        // ************* 步骤 2：拼接待签名字符串 *************
        String credentialScope = date + "/" + service + "/" + "tc3_request";
        String stringToSign = algorithm + "\n" + timestampText + "\n" + credentialScope + "\n" + sha256Hex(canonicalRequest);
        System.out.println(stringToSign);

        // ************* 步骤 3：计算签名 *************
        byte[] secretDate = hmacSha256(("TC3" + secretKey).getBytes(UTF8), date);
        byte[] secretService = hmacSha256(secretDate, service);
        byte[] secretSigning = hmacSha256(secretService, "tc3_request");
        String signature = toHex(hmacSha256(secretSigning, stringToSign));

        // ************* 步骤 4：拼接 Authorization *************
        String authorization = algorithm + " Credential=" + secretId + "/" + credentialScope + ", "
                + "SignedHeaders=" + signedHeadersStr + ", " + "Signature=" + signature;
        return authorization;
    }
}
