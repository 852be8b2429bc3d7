package auth.sign;

/**
 * Maps a content string to a signature string.
 */
public interface Signer {

    /**
     * 对原字符串进行签名
     *
     * @param content 原字符串
     * @return 签名
     */
    String sign(String content);

}
