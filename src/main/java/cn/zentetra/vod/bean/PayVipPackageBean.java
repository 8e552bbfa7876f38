/*
 * Holds one VIP package offer as parsed from JSON through Gson's SerializedName keys, with a
 * getter for each field. getEffectivePriceCny is the only getter that computes anything: it falls
 * back to the list price when no effective price was sent.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 功能描述: VIP 套餐列表项
 */
public class PayVipPackageBean {

    @SerializedName("id")
    private long id;

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("durationDays")
    private int durationDays;

    @SerializedName("priceCny")
    private double priceCny;

    /**
     * Boxed rather than primitive, so a JSON payload without this key leaves it null instead of 0;
     * callers of getOriginalPrice must null-check before unboxing.
     */
    @SerializedName("originalPrice")
    private Double originalPrice;

    /**
     * Stays 0 when the key is absent, which getEffectivePriceCny treats as "not set".
     */
    @SerializedName("effectivePriceCny")
    private double effectivePriceCny;

    @SerializedName("priceCoin")
    private long priceCoin;

    @SerializedName("bonusCoin")
    private long bonusCoin;

    @SerializedName("bonusGrowth")
    private long bonusGrowth;

    @SerializedName("bonusPoint")
    private long bonusPoint;

    @SerializedName("tag")
    private String tag;

    @SerializedName("tagColor")
    private String tagColor;

    @SerializedName("isRecommended")
    private boolean isRecommended;

    @SerializedName("memberGroupId")
    private long memberGroupId;

    @SerializedName("offerBadge")
    private String offerBadge;

    @SerializedName("discountBadgeText")
    private String discountBadgeText;

    @SerializedName("discount")
    private double discount;

    @SerializedName("showDiscountBadge")
    private boolean showDiscountBadge;

    @SerializedName("showNewbiePromo")
    private boolean showNewbiePromo;

    @SerializedName("showLimitedPromo")
    private boolean showLimitedPromo;

    /**
     * Raw end marker for a countdown; the unit is whatever the server sends, and no conversion
     * happens here.
     */
    @SerializedName("promoCountdownEnd")
    private long promoCountdownEnd;

    @SerializedName("newbieCountdownEnd")
    private long newbieCountdownEnd;

    /**
     * Also boxed, so null means the key was missing rather than a zero strike price.
     */
    @SerializedName("displayStrikePrice")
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
     * Any value that is not above zero falls back to priceCny. For example, effectivePriceCny 0
     * with priceCny 30 gives 30, effectivePriceCny 25 gives 25, and -1 also gives 30.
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
