/*
 * Parses a success body a second time as a ResultVO and hands its data, read as clazz, to onData;
 * when the wrapper does not parse, onData gets null.
 */
package com.pririvan.clocall.http;

import com.pririvan.clocall.util.JsonUtils;
import com.pririvan.clocall.vo.ResultVO;

/**
 * Hands on the data of a successful ResultVO as a T.
 */
public abstract class JsonCallback<T> extends StringCallback {
    private final Class<T> clazz;

    public JsonCallback(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public void onSuccess(String response) {
        ResultVO result = JsonUtils.parseResult(response);
        onData(result == null ? null : JsonUtils.parseObject(result.getData(), clazz));
    }

    public abstract void onData(T data);
}
