/*
 * Holds one page of membership order records as plain data: the outer class carries the paging
 * values limit, page and total next to a list of VipOrderItem entries, and each entry carries one
 * order's fields. Neither class computes or checks anything; every setter assigns its argument
 * unchanged and every getter returns the stored field. Several values are held twice, once raw and
 * once as display text (the times and the status), and nothing keeps each pair in step, so whoever
 * fills an item must set both halves.
 */
package cn.zentetra.vod.bean;

import java.util.List;

/**
 * 会员订单记录
 *
 */
public class VipOrderBean {
    /**
     * One order record. Unset fields keep Java defaults: 0 for the int and long fields and null
     * for the strings, so a getter returning 0 can mean "never set" as well as a real zero.
     */
    public static class VipOrderItem {

        /**
         * 会员到期时间
         */
        private long expire_time;
        /**
         * 会员期限日期
         */
        private String expire_time_format;
        /**
         * 用户组ID
         */
        private int group_id;
        /**
         * 组名
         */
        private String group_name;
        /**
         * 是否过期
         */
        private int is_expired;
        /**
         * 订单号
         */
        private String order_code;
        /**
         * 成长值
         */
        private int order_growth;
        /**
         * ID
         */
        private int order_id;
        /**
         * 支付时间
         */
        private long order_pay_time;
        /**
         * 支付时间日期
         */
        private String order_pay_time_format;
        /**
         * 支付类型
         */
        private String order_pay_type;
        /**
         * 本次使用积分数
         */
        private int order_points;
        /**
         * 订单金额
         */
        private String order_price;
        /**
         * 订单备注
         */
        private String order_remarks;
        /**
         * 订单支付状态
         */
        private int order_status;
        /**
         * 订单状态
         */
        private String order_status_text;
        /**
         * 下单时间
         */
        private long order_time;
        /**
         * 下单时间日期
         */
        private String order_time_format;
        /**
         * 订单类型
         */
        private int order_type;
        /**
         * 套餐会员期限
         */
        private int package_duration;
        /**
         * 套餐ID
         */
        private int package_id;
        /**
         * 套餐名称
         */
        private String package_name;
        /**
         * 用户id
         */
        private int user_id;

        public void setGroupName(String groupName) {
            this.group_name = groupName;
        }

        /**
         * The expiry flag is an int rather than a boolean and is stored without any range check;
         * the meaning of its values is decided by whoever fills it.
         */
        public void setIsExpired(int isExpired) {
            this.is_expired = isExpired;
        }

        public void setOrderCode(String orderCode) {
            this.order_code = orderCode;
        }

        public void setOrderGrowth(int orderGrowth) {
            this.order_growth = orderGrowth;
        }

        public void setOrderId(int orderId) {
            this.order_id = orderId;
        }

        /**
         * Only the raw pay time changes here; order_pay_time_format keeps its old text until
         * setOrderPayTimeFormat is called as well.
         */
        public void setOrderPayTime(long orderPayTime) {
            this.order_pay_time = orderPayTime;
        }

        public void setOrderPayTimeFormat(String orderPayTimeFormat) {
            this.order_pay_time_format = orderPayTimeFormat;
        }

        public void setOrderPayType(String orderPayType) {
            this.order_pay_type = orderPayType;
        }

        public void setOrderPoints(int orderPoints) {
            this.order_points = orderPoints;
        }

        /**
         * The amount stays a String, so it is kept exactly as supplied with no rounding; any
         * arithmetic on it needs parsing first.
         */
        public void setOrderPrice(String orderPrice) {
            this.order_price = orderPrice;
        }

        public void setOrderRemarks(String orderRemarks) {
            this.order_remarks = orderRemarks;
        }

        /**
         * The numeric status and order_status_text are independent fields; setting one does not
         * update the other.
         */
        public void setOrderStatus(int orderStatus) {
            this.order_status = orderStatus;
        }

        public void setOrderStatusText(String orderStatusText) {
            this.order_status_text = orderStatusText;
        }

        /**
         * Same pairing as the pay time: order_time and order_time_format are set by separate
         * calls.
         */
        public void setOrderTime(long orderTime) {
            this.order_time = orderTime;
        }

        public void setOrderTimeFormat(String orderTimeFormat) {
            this.order_time_format = orderTimeFormat;
        }

        public void setOrderType(int orderType) {
            this.order_type = orderType;
        }

        public void setPackageDuration(int packageDuration) {
            this.package_duration = packageDuration;
        }

        public void setPackageId(int packageId) {
            this.package_id = packageId;
        }

        public void setPackageName(String packageName) {
            this.package_name = packageName;
        }

        public void setUserId(int userId) {
            this.user_id = userId;
        }

        /**
         * Returns 0 when setExpireTime was never called.
         */
        public long getExpireTime() {
            return expire_time;
        }

        public String getExpireTimeFormat() {
            return expire_time_format;
        }

        public int getGroupId() {
            return group_id;
        }

        public String getGroupName() {
            return group_name;
        }

        public int getIsExpired() {
            return is_expired;
        }

        public String getOrderCode() {
            return order_code;
        }

        public int getOrderGrowth() {
            return order_growth;
        }

        public int getOrderId() {
            return order_id;
        }

        public long getOrderPayTime() {
            return order_pay_time;
        }

        public String getOrderPayTimeFormat() {
            return order_pay_time_format;
        }

        public String getOrderPayType() {
            return order_pay_type;
        }

        public int getOrderPoints() {
            return order_points;
        }

        public String getOrderPrice() {
            return order_price;
        }

        public String getOrderRemarks() {
            return order_remarks;
        }

        public int getOrderStatus() {
            return order_status;
        }

        public String getOrderStatusText() {
            return order_status_text;
        }

        public long getOrderTime() {
            return order_time;
        }

        public String getOrderTimeFormat() {
            return order_time_format;
        }

        public int getOrderType() {
            return order_type;
        }

        public int getPackageDuration() {
            return package_duration;
        }

        public int getPackageId() {
            return package_id;
        }

        public String getPackageName() {
            return package_name;
        }

        public int getUserId() {
            return user_id;
        }

        /**
         * The expiry and group setters sit after the getters but behave like the rest, a plain
         * assignment; expire_time_format needs its own call just like the other time pairs.
         */
        public void setExpireTime(long expireTime) {
            this.expire_time = expireTime;
        }

        public void setExpireTimeFormat(String expireTimeFormat) {
            this.expire_time_format = expireTimeFormat;
        }

        public void setGroupId(int groupId) {
            this.group_id = groupId;
        }
    }

    /**
     * Paging values are stored as given; nothing here checks that page or limit are positive.
     */
    private int limit;

    /**
     * Null until setList is called; the bean never creates an empty list on its own.
     */
    private List<VipOrderItem> list;

    private int page;

    /**
     * Total as supplied; nothing checks it against the size of list.
     */
    private int total;

    public int getLimit() {
        return limit;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this bean.
     */
    public List<VipOrderItem> getList() {
        return list;
    }

    public int getPage() {
        return page;
    }

    public int getTotal() {
        return total;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Keeps the caller's list reference without copying it.
     */
    public void setList(List<VipOrderItem> list) {
        this.list = list;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
