package com.pririvan.clocall.util;

/**
 * Key names and status codes for call data. Writers and readers of the same value must use the
 * identical string.
 */
public class CallKeys {

    /** Call name of an incoming or an outgoing call  */
    public static final String KEY_CALL_NAME            = "key_call_name";

    /** Call number of an incoming or an outgoing call */
    public static final String KEY_CALL_NUMBER          = "key_call_number";

    /**  Did I answer this incoming call?  */
    public static final String KEY_IS_ANSWER            = "key_is_answer";

    /**  Are we showing number when calling?  */
    public static final String KEY_IS_SHOW_NUMBER       = "key_is_show_number";

    /**  Is this a company User?  */
    public static final String KEY_IS_COMPANY_USER      = "key_is_company_user";

    /** Is this an outgoing call ? */
    public static final String KEY_IS_OUT_CALL          = "key_is_out_call";

    /** Duration of the call */
    public static final String KEY_CALL_DURATION        = "key_call_duration";

    /** Is this an incoming voice message ? */
    public static final String KEY_IS_VOICE_MAIL        = "key_is_voice_mail";

    /**
     * Lies outside every status code below (0..5 and 100).
     */
    public static final int INVALID_VALUE               = -1;

    // Call Status:
    public static final int STATUS_UNKNOWN              = 0;    //未知
    public static final int STATUS_ANSWERED             = 1;    //已接听
    public static final int STATUS_REJECTED             = 2;    //已拒绝
    public static final int STATUS_MISSED               = 3;    //未接来电
    public static final int STATUS_DIALING              = 4;    //呼出，正在等待连接
    public static final int STATUS_ENDED                = 5;    //已挂断

    // 其他code
    public static final int STATUS_CODE_100             = 100;
}
