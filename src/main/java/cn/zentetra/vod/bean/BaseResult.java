/*
 * Generic response wrapper holding a status code, a message and a payload of type T.
 */
package cn.zentetra.vod.bean;

/**
 * <p>
 * 基本返回类
 * </p>
 *
 */
public class BaseResult<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * 判断接口是否正常响应数据
     * @return true 如果是 200、1、0 则正常
     */
    public boolean isSuccess() {
        // Any other code, e.g. 500 or -1, is a failure; a successful result can still carry null
        // data.
        return code == 200 || code == 1 || code == 0;
    }
}
