/*
 * Carries the list of membership packages as plain data: the outer class only wraps a list of
 * PackageItem, and each item holds one package's pricing, discount, points and status fields.
 * Prices are held as strings while the discount figures are floats, and nothing here derives one
 * from another, so final_price, current_price and the discount values are whatever the filler set.
 * Every setter assigns its argument unchanged and every getter returns the stored field.
 */
package cn.zentetra.vod.bean;

import java.util.List;

/**
 * vip套餐列表
 *
 */
public class VipPackageBean {
    /**
     * One package entry. Unset fields keep Java defaults: false for the two booleans, 0 for the
     * numbers and null for the strings.
     */
    public static class PackageItem {

        /**
         * 能否使用积分
         */
        private boolean can_use_points;
        /**
         * 创建时间
         */
        private long create_time;
        /**
         * 当前价格
         */
        private String current_price;
        /**
         * 折扣金额
         */
        private float discount_amount;
        /**
         * 折扣比例
         */
        private float discount_rate;
        /**
         * 折扣类型
         */
        private int discount_type;
        /**
         * 实际价格
         */
        private String final_price;
        /**
         * 用户组ID
         */
        private int group_id;
        /**
         * 组名
         */
        private String group_name;
        /**
         * 是否折扣
         */
        private boolean is_discount;
        /**
         * 套餐描述
         */
        private String package_desc;
        /**
         * 套餐会员期限
         */
        private int package_duration;
        /**
         * 成长值
         */
        private int package_growth;
        /**
         * 套餐ID
         */
        private int package_id;
        /**
         * 套餐名称
         */
        private String package_name;
        /**
         * 套餐积分
         */
        private int package_points;
        /**
         * 套餐原始价格
         */
        private String package_price;
        /**
         * 排序
         */
        private int package_sort;
        /**
         * 状态
         */
        private int package_status;
        /**
         * 所需积分
         */
        private int points_needed;
        /**
         * 使用积分支付开关
         */
        private int points_payment_enabled;
        /**
         * 修改时间
         */
        private long update_time;

        /**
         * Rate and amount are separate floats; setting the rate does not recompute discount_amount
         * or final_price.
         */
        public void setDiscountRate(float discountRate) {
            this.discount_rate = discountRate;
        }

        public void setDiscountType(int discountType) {
            this.discount_type = discountType;
        }

        /**
         * The final price is stored as text exactly as given and is not checked against
         * package_price or the discount fields.
         */
        public void setFinalPrice(String finalPrice) {
            this.final_price = finalPrice;
        }

        public void setGroupId(int groupId) {
            this.group_id = groupId;
        }

        public void setGroupName(String groupName) {
            this.group_name = groupName;
        }

        /**
         * Only sets the flag; no price field changes with it.
         */
        public void setIsDiscount(boolean isDiscount) {
            this.is_discount = isDiscount;
        }

        public void setPackageDesc(String packageDesc) {
            this.package_desc = packageDesc;
        }

        public void setPackageDuration(int packageDuration) {
            this.package_duration = packageDuration;
        }

        public void setPackageGrowth(int packageGrowth) {
            this.package_growth = packageGrowth;
        }

        public void setPackageId(int packageId) {
            this.package_id = packageId;
        }

        public void setPackageName(String packageName) {
            this.package_name = packageName;
        }

        public void setPackagePoints(int packagePoints) {
            this.package_points = packagePoints;
        }

        /**
         * The original price is kept as a String, so comparing it with final_price needs parsing
         * first; compared as text, "100" would sort before "20".
         */
        public void setPackagePrice(String packagePrice) {
            this.package_price = packagePrice;
        }

        public void setPackageSort(int packageSort) {
            this.package_sort = packageSort;
        }

        public void setPackageStatus(int packageStatus) {
            this.package_status = packageStatus;
        }

        public void setPointsNeeded(int pointsNeeded) {
            this.points_needed = pointsNeeded;
        }

        /**
         * An int switch held next to the boolean can_use_points; the two are set independently and
         * can disagree.
         */
        public void setPointsPaymentEnabled(int pointsPaymentEnabled) {
            this.points_payment_enabled = pointsPaymentEnabled;
        }

        public void setUpdateTime(long updateTime) {
            this.update_time = updateTime;
        }

        /**
         * Returns 0 until setCreateTime is called.
         */
        public long getCreateTime() {
            return create_time;
        }

        public String getCurrentPrice() {
            return current_price;
        }

        public float getDiscountAmount() {
            return discount_amount;
        }

        public float getDiscountRate() {
            return discount_rate;
        }

        public int getDiscountType() {
            return discount_type;
        }

        public String getFinalPrice() {
            return final_price;
        }

        public int getGroupId() {
            return group_id;
        }

        public String getGroupName() {
            return group_name;
        }

        public String getPackageDesc() {
            return package_desc;
        }

        public int getPackageDuration() {
            return package_duration;
        }

        public int getPackageGrowth() {
            return package_growth;
        }

        public int getPackageId() {
            return package_id;
        }

        public String getPackageName() {
            return package_name;
        }

        public int getPackagePoints() {
            return package_points;
        }

        public String getPackagePrice() {
            return package_price;
        }

        public int getPackageSort() {
            return package_sort;
        }

        public int getPackageStatus() {
            return package_status;
        }

        public int getPointsNeeded() {
            return points_needed;
        }

        public int getPointsPaymentEnabled() {
            return points_payment_enabled;
        }

        public long getUpdateTime() {
            return update_time;
        }

        /**
         * The boolean getters use the get prefix rather than is, matching getIsDiscount below.
         */
        public boolean getCanUsePoints() {
            return can_use_points;
        }

        public boolean getIsDiscount() {
            return is_discount;
        }

        /**
         * The parameter shares the field's name, so the this. prefix is what makes the assignment
         * reach the field; without it the parameter would be assigned to itself.
         */
        public void setCanUsePoints(boolean can_use_points) {
            this.can_use_points = can_use_points;
        }

        public void setCreateTime(long create_time) {
            this.create_time = create_time;
        }

        public void setCurrentPrice(String current_price) {
            this.current_price = current_price;
        }

        /**
         * Held as a float, so a value such as 0.1 is stored only approximately, while the prices
         * beside it stay exact strings.
         */
        public void setDiscountAmount(float discountAmount) {
            this.discount_amount = discountAmount;
        }
    }

    /**
     * Null until setList; getList returns this same reference and setList stores the caller's list
     * without copying.
     */
    private List<PackageItem> list;

    public List<PackageItem> getList() {
        return list;
    }

    public void setList(List<PackageItem> list) {
        this.list = list;
    }

}
