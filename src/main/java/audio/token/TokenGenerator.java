/*
 * Builds random 16-character hex tokens. It joins a per-process salt, the current time in two
 * forms and eight random letters or digits. It then MD5-hashes the result and keeps the middle of
 * the hex digest.
 */
package audio.token;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

public class TokenGenerator {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(TokenGenerator.class);

    /**
     * Computed once when the class loads, so it stays the same for the life of the process.
     */
    private static String salt = String.valueOf(UUID.randomUUID().hashCode());

    /**
     * 单向的MD5加密
     *
     * @param source 需要加密的字符串
     * @return 加密过的字符串
     */
    private static String md5(String source, boolean show) {
        StringBuffer buffer = new StringBuffer("");
        try {
            //生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            //对传入的字符串进行计算处理
            md.update(source.getBytes());
            byte[] md5Bytes = md.digest();
            for (int i = 0; i < md5Bytes.length; i++) {
                //将md5数字型数组变为字符串
                int val = md5Bytes[i];
                if (val < 0) { //负数
                    val += 256; //转正
                }
                if (val < 16) { //正数如果小于16，手动加个"0"凑位数
                    buffer.append("0");
                }
                buffer.append(Integer.toHexString(val));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (show)
            return buffer.toString();

        // Keeps hex characters 8 through 23, the middle 16 of the 32.
        return buffer.toString().substring(8, 24);
    }

    private static String randomString(int len) {

        SecureRandom random = new SecureRandom();
        // Equals the alphabet's length of 62, so nextInt can pick every character.
        int maxPos = 62;
        String pd = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            sb.append(pd.charAt(random.nextInt(maxPos)));
        }
        return sb.toString();
    }

    /**
     * @return token值
     */
    public static String generateToken(long time) {

        // Milliseconds times one million, as decimal text; 1500 ms gives "1500000000".
        String nanoTime = System.currentTimeMillis()*1000*1000+"";

        long timestamp = System.currentTimeMillis();

        String token = salt + nanoTime + randomString(8) + timestamp;

        return md5(token, false);

    }
}
