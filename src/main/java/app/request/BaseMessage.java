/*
 * Base for outgoing messages. Construction stamps a type, a wall-clock time in whole seconds, a
 * random nonce and the hash of a fresh random UUID, and none of these change afterwards.
 */
package app.request;

import java.util.Random;
import java.util.UUID;

public abstract class BaseMessage {
    protected int type ;//发送消息的类别，必填
    protected int nonce ;//发送消息的随机数
    protected long timestampSeconds ;    //发送消息时的时间戳
    protected int uuidHash ;//随机 UUID 的哈希值


    public int getNonce() {
        return nonce;
    }
    public int getUuidHash() {
        return uuidHash;
    }
    public int getType() {
        return type;
    }
    /**
     * @param type 消息类型
     * @param outtimeSeconds 过期时间（秒），未使用
     */
    public BaseMessage (int type, long outtimeSeconds) {
        this.type = type;
        // Integer division truncates, so 12345999 ms becomes 12345 s.
        this.timestampSeconds = (System.currentTimeMillis()) / 1000;
        this.nonce = Math.abs(new  Random().nextInt());
        // Only the hash is kept, so two messages can share a uuidHash even though their UUIDs
        // differ.
        uuidHash = UUID.randomUUID().hashCode() ;
    }




    /**
     * 过期时间默认 3600 秒
     * @param type 消息类型
     */
    public BaseMessage(int type) {
        this(type, 60 * 60);
    }

    public long getTimestampSeconds() {
        return timestampSeconds;
    }



}
