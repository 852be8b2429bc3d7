package com.tencent.iot.speech.asr.a;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 将 json 请求参数转为 querystring
 */
public class QueryStringConverter {

    /**
     * json 转querystring
     * @param json json 参数
     * @return string，解析失败时返回空字符串
     */
    public static String toQueryString(String json) {
        // Any failure below, including bad JSON or an empty object, ends in the catch and yields
        // "".
        String queryString = "";
        try {
            // 按字段原有顺序解析，保证参数顺序不变
            LinkedHashMap<String, Object> linkedHashMap = JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);

            Iterator<Map.Entry<String, Object>> entries = linkedHashMap.entrySet().iterator();
            StringBuilder builder = new StringBuilder();
            while (entries.hasNext()) {
                Map.Entry<String, Object> entry = entries.next();
                builder.append(entry.getKey()).append("=");
                // A JSON null value gives an empty value, as an empty string does.
                String value = entry.getValue() == null ? null : entry.getValue().toString();
                if (value != null && !value.isEmpty()) {
                    // Every pair ends with "&", so {"a":1,"b":""} builds "a=1&b=&" before the last
                    // character is cut to "a=1&b=".
                    builder.append(value).append("&");
                } else {
                    builder.append("&");
                }
            }
            // With no entries the builder is empty, substring(0, -1) throws and the catch returns
            // "".
            queryString = builder.toString();
            // 去掉末尾多余的 &
            queryString = queryString.substring(0, builder.length() - 1);
        } catch (Exception e) {
            // A bad input is only logged here. The caller gets "" and no exception.
            e.printStackTrace();
            queryString = "";
        }
        return queryString;
    }

}
