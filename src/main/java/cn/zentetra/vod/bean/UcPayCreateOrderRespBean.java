package cn.zentetra.vod.bean;

import serialization.JsonField;

/**
 * There are no setters, so these fields are filled only through reflection or deserialization.
 */
public class UcPayCreateOrderRespBean {
    @JsonField("amount")
    private double amount;
    @JsonField("orderNo")
    private String orderNo;
    @JsonField("payMode")
    private String payMode;
    @JsonField("payUrl")
    private String payUrl;

    public String getOrderNo() {
        return this.orderNo;
    }

    public String getPayUrl() {
        return this.payUrl;
    }
}
