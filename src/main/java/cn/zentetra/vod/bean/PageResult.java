/*
 * Wraps a Page of T with a numeric code and a message, and isSuccess decides success from the code
 * alone.
 */
package cn.zentetra.vod.bean;

public class PageResult<T> {
    
    private int code;
    private Page<T> data;
    private String msg;
    
    public int getCode() {
        return code;
    }
    
    public Page<T> getData() {
        return data;
    }
    
    public String getMsg() {
        return msg;
    }
    
    public boolean isSuccess() {
        // Accepts three codes (200, 1 and 0), so 404 or -1 yields false. A result whose code was
        // never set keeps the int default 0 and counts as a success.
        return this.code == 200 || this.code == 1 || this.code == 0;
    }
    
    public void setCode(int code) {
        this.code = code;
    }
    
    public void setData(Page<T> data) {
        this.data = data;
    }
    
    public void setMsg(String msg) {
        this.msg = msg;
    }
}
