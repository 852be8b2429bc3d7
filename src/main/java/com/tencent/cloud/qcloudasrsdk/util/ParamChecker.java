/*
 * Checks request parameters before use, throwing RuntimeException with an InvalidParams message at
 * the first missing field.
 */
package com.tencent.cloud.qcloudasrsdk.util;

import com.tencent.cloud.qcloudasrsdk.common.CommonParams;

/**
 * 用于校验参数合法性的工具类
 */
public class ParamChecker {
    /**
     * 判断字符串是否为空
     *
     * @param item 字符串
     * @return 空返回true，非空返回false
     */
    public static boolean isNullOrEmpty(String item) {
        // Only null or a zero-length string counts as empty; whitespace passes.
        return item == null || item.length() <= 0;
    }

    /**
     * 校验请求参数
     *
     * @param commParams 请求参数实体对象
     * @throws Exception
     */
    public void validate(CommonParams commParams) throws Exception {
        if (commParams == null) {
            throw new RuntimeException("InvalidParams:params is null");
        }

        if (isNullOrEmpty(commParams.getAction())) {
            throw new RuntimeException("InvalidParams:action paramter is not set");
        }

        if (isNullOrEmpty(commParams.getVersion())) {
            throw new RuntimeException("InvalidParams:version paramter is not set");
        }

        if (isNullOrEmpty(commParams.getRegion())) {
            throw new RuntimeException("InvalidParams:region paramter is not set");
        }

        // Zero and negative values both count as not set, here and for the nonce.
        if (commParams.getTimestamp() <= 0) {
            throw new RuntimeException("InvalidParams:timestamp paramter is not set");
        }

        if (commParams.getNonce() <= 0) {
            throw new RuntimeException("InvalidParams:nonce paramter is not set");
        }

        // Runs only after all common fields passed, so the params' own checks come last.
        commParams.checkParams();
    }
}
