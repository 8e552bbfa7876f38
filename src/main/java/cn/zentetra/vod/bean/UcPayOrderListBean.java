/*
 * Holds one page of payment orders as Gson maps it from JSON: the outer object carries the item
 * list and paging counters, and each Item is one order's fields under the same JSON keys. Only
 * list and total have getters, so page and pageSize are filled but not readable from outside.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UcPayOrderListBean {
    @SerializedName("list")
    private List<Item> list;

    /**
     * Kept as a long, unlike the int page counters beside it.
     */
    @SerializedName("total")
    private long total;

    @SerializedName("page")
    private int page;

    @SerializedName("pageSize")
    private int pageSize;

    public List<Item> getList() {
        return list;
    }

    public long getTotal() {
        return total;
    }

    public static class Item {
        @SerializedName("orderNo")
        private String orderNo;

        @SerializedName("status")
        private int status;

        /**
         * Parsed as a double, so a fractional JSON amount such as 9.9 keeps its fraction.
         */
        @SerializedName("amountTotal")
        private double amountTotal;

        @SerializedName("paymentMethod")
        private String paymentMethod;

        @SerializedName("subject")
        private String subject;

        /**
         * Both timestamps stay raw strings; no date parsing happens here.
         */
        @SerializedName("createdAt")
        private String createdAt;

        @SerializedName("paidAt")
        private String paidAt;

        @SerializedName("bizType")
        private String bizType;

        public double getAmountTotal() {
            return amountTotal;
        }

        public String getBizType() {
            return bizType;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public String getPaidAt() {
            return paidAt;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }

        public int getStatus() {
            return status;
        }

        public String getSubject() {
            return subject;
        }
    }
}
