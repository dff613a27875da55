/*
 * Checked exception that carries an optional return code and description; which of them are set
 * depends on the constructor used.
 */
package app.logging.util;

/**
 * 带返回编码和描述的异常类
 *
 */
public class ServiceException extends Exception {

    /**
     * 返回错误编码
     */
    private String retCd;

    /**
     * 返回错误描述
     */
    private String msgDes;

    private static final long serialVersionUID = 1L;

    public ServiceException() {

    }

    /**
     * 获取返回错误描述
     *
     * @return 返回错误描述
     */
    public String getMsgDes() {
        return msgDes;
    }

    /**
     * 获取返回错误编码
     *
     * @return 返回错误编码
     */
    public String getRetCd() {
        return retCd;
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceException(String msgDes) {
        // The description doubles as the exception message, so getMessage and getMsgDes agree,
        // while retCd stays null.
        super(msgDes);
        this.msgDes = msgDes;
    }

    public ServiceException(String retCd, String msgDes) {
        // Here getMessage returns null, so the description can only be read through getMsgDes.
        super();
        this.retCd = retCd;
        this.msgDes = msgDes;
    }


}
