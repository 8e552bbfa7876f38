/*
 * Public-field holder for a task's id, status, result text and error code.
 */
package cn.zentetra.vod.bean;

public class AiTaskBean {
    public String id;
    public String status;
    public String result;
    public String errorCode;
}
