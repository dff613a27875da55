/*
 * Callback contract that reports a task's failure or success with a numeric code, a message and
 * JSON protocol data.
 */
package app.downloader.callback;

import org.json.JSONObject;

/**
 * 任务状态回调接口
 * 用于通知上层任务的失败和成功事件
 */
public interface TaskStatusListener {

    void onFailure(int errorCode, String message, JSONObject protocolData);

    void onSuccess(int successCode, String message, JSONObject protocolData);


}
