/*
 * Represents a points redemption order, with snake_case fields exposed through camel-case getters
 * and setters. No logic sits between them: each setter stores its argument unchanged and each
 * getter returns it as stored.
 */
package cn.zentetra.vod.bean;

/**
 * 功能描述: 积分兑换订单
 */
public class PointPurchseBean {
    /**
     * The fields keep their underscore names, so a mapper that fills fields by name reads keys
     * such as order_code; renaming a field changes the key it maps to.
     */
    private String order_code;
    private int order_growth;
    private int order_points;
    /**
     * The price is kept as text, so any arithmetic requires parsing it first.
     */
    private String order_price;
    /**
     * An int, unlike the long timestamps in other beans here; the unit is not converted in this
     * class.
     */
    private int order_time;
    /**
     * Stored as an int with no range check.
     */
    private int points_discount;
    private int user_id;

    public String getOrderCode() {
        return order_code;
    }

    public int getOrderGrowth() {
        return order_growth;
    }

    public int getOrderPoints() {
        return order_points;
    }

    public String getOrderPrice() {
        return order_price;
    }

    public int getOrderTime() {
        return order_time;
    }

    public int getPointsDiscount() {
        return points_discount;
    }

    public int getUserId() {
        return user_id;
    }

    public void setOrderCode(String order_code) {
        this.order_code = order_code;
    }

    public void setOrderGrowth(int order_growth) {
        this.order_growth = order_growth;
    }

    public void setOrderPoints(int order_points) {
        this.order_points = order_points;
    }

    public void setOrderPrice(String order_price) {
        this.order_price = order_price;
    }

    public void setOrderTime(int order_time) {
        this.order_time = order_time;
    }

    public void setPointsDiscount(int points_discount) {
        this.points_discount = points_discount;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }
}
