package cn.zentetra.vod.bean;

import json.JsonName;

import java.util.List;

/**
 * One page of the order list. Only the list and total have getters; page and pageSize are read in
 * but not exposed.
 */
public class UcPayOrderListBean {
    @JsonName("list")
    private List<Item> list;

    @JsonName("total")
    private long total;

    @JsonName("page")
    private int page;

    @JsonName("pageSize")
    private int pageSize;

    public List<Item> getList() {
        return list;
    }

    /**
     * total is a long, so it can exceed int range even when a page holds few items.
     */
    public long getTotal() {
        return total;
    }

    /**
     * One order row. Status stays a raw int and both timestamps stay unparsed strings.
     */
    public static class Item {
        @JsonName("orderNo")
        private String orderNo;

        @JsonName("status")
        private int status;

        @JsonName("amountTotal")
        private double amountTotal;

        @JsonName("paymentMethod")
        private String paymentMethod;

        @JsonName("subject")
        private String subject;

        @JsonName("createdAt")
        private String createdAt;

        @JsonName("paidAt")
        private String paidAt;

        @JsonName("bizType")
        private String bizType;

        /**
         * Amount is a double, so sums of several orders can carry floating-point error.
         */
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
