package cn.zentetra.vod.bean;

import json.JsonName;

import java.util.List;

/**
 * Payment storefront configuration. coinList and pointList are typed List<Object> and have no
 * getters, so their items are not typed or exposed here.
 */
public class UcPayStorefrontBean {

    @JsonName("coinExchange")
    private CoinExchange coinExchange;

    @JsonName("gateway")
    private Gateway gateway;

    @JsonName("channels")
    private List<PayChannelBean> channels;

    @JsonName("vipList")
    private List<PayVipPackageBean> vipList;

    @JsonName("coinList")
    private List<Object> coinList;

    @JsonName("pointList")
    private List<Object> pointList;

    @JsonName("setting")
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
     * Both gateway flags are read in, but only epayEnabled has a getter.
     */
    public static class Gateway {
        @JsonName("xunhupayEnabled")
        private boolean xunhupayEnabled;

        @JsonName("epayEnabled")
        private boolean epayEnabled;

        public boolean isEpayEnabled() {
            return epayEnabled;
        }
    }

    /**
     * Of the six flags, only rechargeCardEnabled and rechargeEnabled have getters, along with the
     * card button and input texts. The rest are parsed but not exposed.
     */
    public static class Setting {
        @JsonName("cardButtonText")
        private String cardButtonText;

        @JsonName("cardInputPlaceholder")
        private String cardInputPlaceholder;

        @JsonName("coinExchangeEnabled")
        private boolean coinExchangeEnabled;

        @JsonName("rechargeCardEnabled")
        private boolean rechargeCardEnabled;

        @JsonName("rechargeCoinEnabled")
        private boolean rechargeCoinEnabled;

        @JsonName("rechargeEnabled")
        private boolean rechargeEnabled;

        @JsonName("rechargePackageEnabled")
        private boolean rechargePackageEnabled;

        @JsonName("rechargePointEnabled")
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
     * enabled and rules are independent fields. A rule list can arrive while enabled is false.
     */
    public static class CoinExchange {
        @JsonName("enabled")
        private boolean enabled;

        @JsonName("rules")
        private List<CoinExchangeRule> rules;

        public List<CoinExchangeRule> getRules() { return rules; }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * One coin-for-membership option. sort and status are read in but have no getters, so ordering
     * or filtering by them is not possible through this class.
     */
    public static class CoinExchangeRule {

        @JsonName("coinCost")
        private int coinCost;

        @JsonName("displayTitle")
        private String displayTitle;

        @JsonName("durationDays")
        private int durationDays;

        /**
         * id and memberGroupId are longs, unlike the int coinCost and durationDays.
         */
        @JsonName("id")
        private long id;

        @JsonName("memberGroupId")
        private long memberGroupId;

        @JsonName("sort")
        private int sort;

        @JsonName("status")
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
