/*
 * Reads an order's status from a JSON reply; orderNo is filled by Gson but has no getter.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

public class UcPayOrderStatusRespBean {
    @SerializedName("orderNo")
    private String orderNo;
    @SerializedName("status")
    private int status;
    public int getStatus() {
        return status;
    }
}
