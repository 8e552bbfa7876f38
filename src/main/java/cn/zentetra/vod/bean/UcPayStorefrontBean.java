/*
 * Maps the storefront JSON: payment channels, VIP packages, coin and point lists, a coin exchange
 * block with its rules, gateway switches and display settings. Gson fills every field by its
 * SerializedName key through reflection, so these keys must match the JSON. Only getters are
 * provided, and nothing here checks or combines the values. A missing key leaves its field null,
 * false or zero.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UcPayStorefrontBean {

    @SerializedName("coinExchange")
    private CoinExchange coinExchange;

    @SerializedName("gateway")
    private Gateway gateway;

    @SerializedName("channels")
    private List<PayChannelBean> channels;

    @SerializedName("vipList")
    private List<PayVipPackageBean> vipList;

    /**
     * Elements are typed Object, so Gson fills them in its generic form rather than as a bean;
     * neither this list nor pointList has a getter.
     */
    @SerializedName("coinList")
    private List<Object> coinList;

    @SerializedName("pointList")
    private List<Object> pointList;

    @SerializedName("setting")
    private Setting setting;

    public List<PayChannelBean> getChannels() {
        return channels;
    }

    public CoinExchange getCoinExchange() {
        return coinExchange;
    }

    public Gateway getGateway() {
        return gateway;
    }

    public Setting getSetting() {
        return setting;
    }

    public List<PayVipPackageBean> getVipList() {
        return vipList;
    }

    /**
     * Two gateway switches arrive from JSON, but only epayEnabled is readable.
     */
    public static class Gateway {
        @SerializedName("xunhupayEnabled")
        private boolean xunhupayEnabled;

        @SerializedName("epayEnabled")
        private boolean epayEnabled;

        public boolean isEpayEnabled() {
            return epayEnabled;
        }
    }

    /**
     * Of the eight settings, only the two card texts and the card and overall recharge flags have
     * getters; the other flags are parsed and kept but never read through this class.
     */
    public static class Setting {
        @SerializedName("cardButtonText")
        private String cardButtonText;

        @SerializedName("cardInputPlaceholder")
        private String cardInputPlaceholder;

        @SerializedName("coinExchangeEnabled")
        private boolean coinExchangeEnabled;

        @SerializedName("rechargeCardEnabled")
        private boolean rechargeCardEnabled;

        @SerializedName("rechargeCoinEnabled")
        private boolean rechargeCoinEnabled;

        @SerializedName("rechargeEnabled")
        private boolean rechargeEnabled;

        @SerializedName("rechargePackageEnabled")
        private boolean rechargePackageEnabled;

        @SerializedName("rechargePointEnabled")
        private boolean rechargePointEnabled;

        public String getCardButtonText() {
            return cardButtonText;
        }

        public String getCardInputPlaceholder() {
            return cardInputPlaceholder;
        }

        public boolean isRechargeCardEnabled() {
            return rechargeCardEnabled;
        }

        public boolean isRechargeEnabled() {
            return rechargeEnabled;
        }
    }


    /**
     * The enabled flag and the rule list arrive separately, so a caller can get rules even when
     * enabled is false; nothing here ties the two together.
     */
    public static class CoinExchange {
        @SerializedName("enabled")
        private boolean enabled;

        @SerializedName("rules")
        private List<CoinExchangeRule> rules;

        public List<CoinExchangeRule> getRules() { return rules; }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * One exchange option. Its sort and status are parsed but have no getters, so ordering or
     * filtering by them can't happen through this class.
     */
    public static class CoinExchangeRule {

        @SerializedName("coinCost")
        private int coinCost;

        @SerializedName("displayTitle")
        private String displayTitle;

        @SerializedName("durationDays")
        private int durationDays;

        @SerializedName("id")
        private long id;

        @SerializedName("memberGroupId")
        private long memberGroupId;

        @SerializedName("sort")
        private int sort;

        @SerializedName("status")
        private int status;

        public int getCoinCost() {
            return coinCost;
        }

        public String getDisplayTitle() {
            return displayTitle;
        }

        public int getDurationDays() {
            return durationDays;
        }

        public long getId() {
            return id;
        }

        public long getMemberGroupId() {
            return memberGroupId;
        }
    }
}
