/*
 * Parses JSON with fastjson into a given class; parseResult fixes the class to ResultVO.
 */
package com.pririvan.clocall.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pririvan.clocall.vo.ResultVO;

public class JsonUtils {
    public static ResultVO parseResult(String json) {
        ResultVO resultVO = parseObject(json, ResultVO.class);
        return resultVO;
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        // Null or empty text returns null unparsed; a parse exception is logged with the class and
        // also yields null, so callers must null-check.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        T vo = null;

        try {
            vo = JSON.parseObject(json, clazz);
        } catch (Exception e) {
            Logger.error("getVO [" + clazz + "] error: " + e.getMessage());
        }

        return vo;
    }


}
