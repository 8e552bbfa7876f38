package cn.zentetra.vod.bean;

import json.JsonName;

/**
 * Poll reply for one order. orderNo is read in, but only status has a getter.
 */
public class UcPayOrderStatusRespBean {
    @JsonName("orderNo")
    private String orderNo;
    @JsonName("status")
    private int status;
    public int getStatus() {
        return status;
    }
}
