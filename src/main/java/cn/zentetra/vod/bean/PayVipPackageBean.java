package cn.zentetra.vod.bean;

import eb.c_2;

/**
 * 功能描述: VIP 套餐列表项
 */
public class PayVipPackageBean {

    @c_2("id")
    private long id;

    @c_2("displayName")
    private String displayName;

    @c_2("durationDays")
    private int durationDays;

    @c_2("priceCny")
    private double priceCny;

    /**
     * Boxed, so a missing value stays null instead of defaulting to 0 like priceCny. Callers must
     * check for null before unboxing.
     */
    @c_2("originalPrice")
    private Double originalPrice;

    @c_2("effectivePriceCny")
    private double effectivePriceCny;

    @c_2("priceCoin")
    private long priceCoin;

    @c_2("bonusCoin")
    private long bonusCoin;

    @c_2("bonusGrowth")
    private long bonusGrowth;

    @c_2("bonusPoint")
    private long bonusPoint;

    @c_2("tag")
    private String tag;

    @c_2("tagColor")
    private String tagColor;

    @c_2("isRecommended")
    private boolean isRecommended;

    @c_2("memberGroupId")
    private long memberGroupId;

    @c_2("offerBadge")
    private String offerBadge;

    @c_2("discountBadgeText")
    private String discountBadgeText;

    @c_2("discount")
    private double discount;

    @c_2("showDiscountBadge")
    private boolean showDiscountBadge;

    @c_2("showNewbiePromo")
    private boolean showNewbiePromo;

    @c_2("showLimitedPromo")
    private boolean showLimitedPromo;

    /**
     * Both countdown fields default to 0 when missing, and their getters return them unchanged.
     */
    @c_2("promoCountdownEnd")
    private long promoCountdownEnd;

    @c_2("newbieCountdownEnd")
    private long newbieCountdownEnd;

    /**
     * Boxed like originalPrice, so it may be null and needs a check before unboxing.
     */
    @c_2("displayStrikePrice")
    private Double displayStrikePrice;

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDurationDays() {
        return durationDays;
    }

    public double getPriceCny() {
        return priceCny;
    }

    public Double getOriginalPrice() {
        return originalPrice;
    }

    /**
     * Falls back to priceCny when effectivePriceCny is zero or negative, so a missing value
     * (default 0) still yields a price. For example, effective 0 with priceCny 30 gives 30, and
     * effective 25 gives 25.
     */
    public double getEffectivePriceCny() {
        return effectivePriceCny > 0 ? effectivePriceCny : priceCny;
    }

    public long getPriceCoin() {
        return priceCoin;
    }

    public long getBonusCoin() {
        return bonusCoin;
    }

    public long getBonusGrowth() {
        return bonusGrowth;
    }

    public long getBonusPoint() {
        return bonusPoint;
    }
    
    public String getTag() {
        return tag;
    }
    
    public String getTagColor() {
        return tagColor;
    }

    public boolean isRecommended() {
        return isRecommended;
    }
    
    public long getMemberGroupId() {
        return memberGroupId;
    }

    public String getOfferBadge() { return offerBadge; }

    public String getDiscountBadgeText() { return discountBadgeText; }

    public double getDiscount() { return discount; }

    public boolean isShowDiscountBadge() { return showDiscountBadge; }

    public boolean isShowNewbiePromo() { return showNewbiePromo; }

    public boolean isShowLimitedPromo() { return showLimitedPromo; }

    public long getPromoCountdownEnd() { return promoCountdownEnd; }

    public long getNewbieCountdownEnd() { return newbieCountdownEnd; }

    public Double getDisplayStrikePrice() { return displayStrikePrice; }
}
