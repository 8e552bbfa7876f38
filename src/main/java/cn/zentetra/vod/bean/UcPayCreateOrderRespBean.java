/*
 * Gson-mapped reply from creating an order, with JSON keys matching the field names; amount and
 * payMode are filled in but have no getters.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

public class UcPayCreateOrderRespBean {
    @SerializedName("amount")
    private double amount;
    @SerializedName("orderNo")
    private String orderNo;
    @SerializedName("payMode")
    private String payMode;
    @SerializedName("payUrl")
    private String payUrl;

    public String getOrderNo() {
        return this.orderNo;
    }

    public String getPayUrl() {
        return this.payUrl;
    }
}
