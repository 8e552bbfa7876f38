/*
 * Works out whether a video may be watched or downloaded from layered permission records: the
 * video itself, a play source, an episode and a quality. The rightsFrom functions turn each bean
 * into a VodRights. mergeRights then ORs the VIP and login flags across layers and keeps the last
 * non-empty list of allowed member groups, and mergeWithContent adds purchase and price from the
 * video layer. canWatch, getDenyReason and buildTrySeeBean read the merged rights together with
 * the caller's login state, member group and purchase flag, while MemberGroupManager answers group
 * access and try-see minutes.
 */
package app.vod.rights

import app.config.MemberGroupManager
import cn.zentetra.av.CheckVodTrySeeBean
import cn.zentetra.vod.bean.VodBean
import kotlin.collections.distinct
import kotlin.text.isBlank

/**
 * 视频权限计算工具类。
 */
object VodRightsUtils {

    /** 无权限的原因 */
    enum class DenyReason {
        NONE,
        NEED_LOGIN,
        NEED_VIP,
        NEED_PPV,
        /**
         * getDenyReason returns this when VIP and payment both apply.
         */
        NEED_VIP_OR_PURCHASE,
    }

    /**
     * 根据无权限原因生成下载提示文案
     */
    @JvmStatic
    fun getDenyMessage(rights: VodRights, reason: DenyReason): String = when (reason) {
        DenyReason.NEED_LOGIN -> "请先登录后再下载"
        DenyReason.NEED_VIP -> "本片为会员专享内容，开通会员后可下载"
        // A negative price is treated as 0 and gets the message without an amount; price 30 gets
        // the message that names 30 coins.
        DenyReason.NEED_PPV -> {
            val price = if (rights.price() > 0) rights.price() else 0
            if (price > 0) "本片需支付 $price 金币购买后可下载" else "本片需金币购买后可下载"
        }
        DenyReason.NEED_VIP_OR_PURCHASE -> "本片为会员或金币付费内容，开通会员或购买后可下载"
        else -> "暂无下载权限"
    }

    /**
     * 将单片权限转为 [CheckVodTrySeeBean]
     */
    @JvmStatic
    fun buildTrySeeBean(rights: VodRights, purchased: Boolean): CheckVodTrySeeBean {
        // The checks run in a fixed order and the first match returns: free content, then
        // purchased, then VIP try-see, then pay-per-view, and finally VIP only. Code is always 1.
        // Status is 0 for the full-playback branches, 1 for the VIP branches and 2 for the paid
        // branch.
        val seeBean = CheckVodTrySeeBean()
        if (!rights.needVip() && !rights.isPaid()) {
            seeBean.setCode(1)
            seeBean.setMsg("可完整观看")
            seeBean.setStatus(0)
            seeBean.setTrysee(0)
            seeBean.setUser_video(if (purchased) 1 else 0)
            return seeBean
        }
        // A purchase overrides VIP as well as price here, so purchased content never falls into
        // try-see.
        if (purchased) {
            seeBean.setCode(1)
            seeBean.setMsg("已购买")
            seeBean.setStatus(0)
            seeBean.setTrysee(0)
            seeBean.setUser_video(1)
            return seeBean
        }
        val trySeeCount = getTrySeeCount(rights)
        // If MemberGroupManager gives 0 minutes for the allowed groups, a VIP title drops through
        // to the paid result or the VIP-only result.
        if (rights.needVip() && trySeeCount > 0) {
            seeBean.setCode(1)
            seeBean.setMsg("开启试看模式")
            seeBean.setStatus(1)
            seeBean.setTrysee(trySeeCount)
            seeBean.setUser_video(0)
            return seeBean
        }
        if (rights.isPaid() && rights.price() > 0) {
            seeBean.setCode(1)
            seeBean.setMsg("需付费观看")
            seeBean.setStatus(2)
            seeBean.setTrysee(0)
            seeBean.setUser_video(0)
            return seeBean
        }
        // Reached when the title needs VIP and has no try-see, or when it is marked paid but has
        // no positive price.
        seeBean.setCode(1)
        seeBean.setMsg("需开通会员")
        seeBean.setStatus(1)
        seeBean.setTrysee(0)
        seeBean.setUser_video(0)
        return seeBean
    }

    /**
     * 判断指定会员组是否可观看受限资源
     */
    @JvmStatic
    fun canWatchInGroup(groupId: Int, rights: VodRights): Boolean {
        // Content without VIP is open to any group, even id 0; for VIP content, ids of 0 or below
        // count as no membership.
        if (!rights.needVip()) return true
        return if (groupId <= 0) false
        else MemberGroupManager.isAccessAllowed(groupId, true, rights.vipAllowedMemberGroupIds())
    }

    // ==================== 权限判定 ====================

    @JvmStatic
    fun canWatch(
        rights: VodRights,
        groupId: Int,
        isLogin: Boolean,
        purchased: Boolean,
    ): Boolean {
        // Paid content that hasn't been purchased passes only when it also needs VIP and the
        // user's group qualifies, so a title that is paid but not VIP returns false.
        if (!rights.needVip() && !rights.isPaid()) return true
        if (purchased) return true
        return rights.needVip() && isFreeWithMember(rights, groupId, isLogin)
    }

    @JvmStatic
    fun canWatchAfterPurchase(
        rights: VodRights,
        groupId: Int,
        isLogin: Boolean,
        purchased: Boolean,
    ): Boolean {
        // isFreeWithMember is true for any content without VIP, so every non-VIP title passes
        // here, paid or not. VIP titles pass with a qualifying group or with try-see minutes.
        if (purchased) return true
        if (!rights.needVip() && !rights.isPaid()) return true
        if (isFreeWithMember(rights, groupId, isLogin)) return true
        return rights.needVip() && getTrySeeCount(rights) > 0
    }

    // ==================== 从 bean 构建权限 ====================

    @JvmStatic
    fun buildRightsFromVod(
        video: VodBean?,
        sortId: Int,
        episodeNid: Int,
        qualityUrl: String?,
    ): VodRights {
        // A null video yields default rights. The play source is the first non-null one whose id
        // equals sortId, and a blank qualityUrl skips the quality lookup.
        if (video == null) return VodRights()
        val bean = video.getPlaySources()?.firstOrNull { it != null && it.id == sortId }
        val episode = VodBean.findEpisode(video, sortId, episodeNid)
        val qualityBean = if (qualityUrl == null || qualityUrl.isBlank()) null
            else VodBean.findQuality(video, sortId, episodeNid, qualityUrl)
        // The video layer is used twice. In mergeRights it supplies VIP flags and groups, where a
        // later non-empty group list replaces earlier ones, so quality wins over episode, source
        // and video. In mergeWithContent it supplies purchase and price, which mergeRights always
        // drops.
        return mergeWithContent(
            mergeRights(
                rightsFromBean(video),
                rightsFromPlaySource(bean),
                rightsFromEpisode(episode),
                rightsFromQuality(qualityBean),
            ),
            rightsFromBean(video),
        )
    }

    @JvmStatic
    fun buildRightsFromQualityUrl(
        video: VodBean?,
        sortId: Int,
        episodeNid: Int,
        url: String?,
    ): VodRights {
        // Without a URL, only the video's purchase, price and login survive, and the VIP and group
        // fields come from an empty VodRights().
        if (video == null || url == null || url.isBlank()) {
            return mergeWithContent(VodRights(), rightsFromBean(video))
        }
        val qualityBean = VodBean.findQuality(video, sortId, episodeNid, url)
        // Unlike buildRightsFromVod, the play-source and episode layers are not merged in here.
        return buildQualityRights(video, qualityBean)
    }

    @JvmStatic
    fun isFreeWithMember(rights: VodRights, groupId: Int, isLogin: Boolean): Boolean {
        if (!rights.needVip()) return true
        // Both a login and a positive group id are needed before the group check is asked.
        return if (!isLogin || groupId <= 0) false
        else canWatchInGroup(groupId, rights)
    }

    @JvmStatic
    fun rightsFromBean(bean: VodBean?): VodRights {
        if (bean == null) return VodRights()
        return VodRights(
            needVipLocal = bean.isNeedVip(),
            vipAllowedMemberGroupIdsLocal = bean.getVipAllowedMemberGroupIds(),
            requiredPurchaseLocal = bean.isRequiredPurchase(),
            priceLocal = bean.getPrice(),
        )
    }

    @JvmStatic
    fun rightsFromEpisode(episode: VodBean.GoMovieEpisode?): VodRights? {
        if (episode == null) return null
        // Episodes carry no purchase data here, so purchase is false and price is 0; VIP is set
        // only when needVip equals 1.
        return VodRights(
            needVipLocal = episode.needVip == 1,
            vipAllowedMemberGroupIdsLocal = episode.vipAllowedMemberGroupIds,
            requiredPurchaseLocal = false,
            priceLocal = 0,
        )
    }

    @JvmStatic
    fun rightsFromQuality(quality: VodBean.GoMovieQuality?): VodRights? {
        if (quality == null) return null
        // Only the quality layer sets needLogin. Pay-per-view is read from isPayPerView, with
        // pointsPlay as the price.
        return VodRights(
            needVipLocal = quality.needVip == 1,
            vipAllowedMemberGroupIdsLocal = quality.vipAllowedMemberGroupIds,
            requiredPurchaseLocal = quality.isPayPerView == 1,
            priceLocal = quality.pointsPlay,
            needLoginLocal = quality.needLogin == 1,
        )
    }

    @JvmStatic
    fun rightsFromPlaySource(source: VodBean.GoMoviePlaySource?): VodRights? {
        if (source == null) return null
        return VodRights(
            needVipLocal = source.needVip == 1,
            vipAllowedMemberGroupIdsLocal = source.vipAllowedMemberGroupIds,
            requiredPurchaseLocal = false,
            priceLocal = 0,
        )
    }

    @JvmStatic
    fun combineRights(vararg layers: VodRights?): VodRights {
        val merged = mergeRights(*layers)
        // The first layer that requires purchase with a positive price supplies purchase and price
        // to mergeWithContent; if there is none, an empty VodRights() takes its place.
        val priced = layers.filterNotNull().find { it.requiredPurchase() && it.price() > 0 }
        return mergeWithContent(merged, priced ?: VodRights())
    }

    @JvmStatic
    fun mergeRights(vararg layers: VodRights?): VodRights {
        var needVip = false
        var needLogin = false
        var allowedIds: List<Int>? = null
        for (layer in layers.filterNotNull()) {
            needLogin = needLogin || layer.needLogin()
            needVip = needVip || layer.needVip()
            // Ids of 0 or below and repeated ids are removed. Layers [3, 3, 0] then [5] end with
            // [5], while an empty or null list after [3] keeps [3].
            val ids = layer.vipAllowedMemberGroupIds()?.filter { it > 0 }?.distinct()
            if (!ids.isNullOrEmpty()) {
                allowedIds = ids
            }
        }
        return VodRights(
            needVipLocal = needVip,
            vipAllowedMemberGroupIdsLocal = allowedIds,
            requiredPurchaseLocal = false,
            priceLocal = 0,
            needLoginLocal = needLogin,
        )
    }

    @JvmStatic
    fun getTrySeeCount(rights: VodRights): Int {
        // Content without VIP never offers try-see, so callers read 0 as no preview.
        if (!rights.needVip()) return 0
        return MemberGroupManager.getMaxTrySeeMinutes(rights.vipAllowedMemberGroupIds())
    }

    @JvmStatic
    fun buildQualityRights(video: VodBean?, quality: VodBean.GoMovieQuality?): VodRights {
        val rights = rightsFromQuality(quality) ?: VodRights()
        return mergeWithContent(rights, rightsFromBean(video))
    }

    @JvmStatic
    fun isQualityVip(quality: VodBean.GoMovieQuality?): Boolean =
        quality?.needVip == 1

    @JvmStatic
    fun getDenyReason(
        rights: VodRights,
        userGroupId: Int,
        isLogin: Boolean,
        purchased: Boolean,
    ): DenyReason {
        // Order matters. Not being logged in is reported before any VIP or price reason, and VIP
        // combined with payment comes before the single reasons. For example, a logged-in user
        // with a paid, non-VIP title that isn't purchased gets NEED_PPV.
        if (canWatch(rights, userGroupId, isLogin, purchased)) return DenyReason.NONE
        if (!isLogin) return DenyReason.NEED_LOGIN
        if (rights.needVip() && rights.isPaid()) return DenyReason.NEED_VIP_OR_PURCHASE
        if (rights.isPaid() && !purchased) return DenyReason.NEED_PPV
        if (rights.needVip()) return DenyReason.NEED_VIP
        return DenyReason.NEED_VIP_OR_PURCHASE
    }

    @JvmStatic
    fun mergeWithContent(vipMerged: VodRights, content: VodRights): VodRights {
        // A positive price in vipMerged wins, otherwise content's price is used. Purchase and
        // login are ORed, while VIP and group ids come only from vipMerged.
        val resolvedPrice = if (vipMerged.price() > 0) vipMerged.price() else content.price()
        val needLogin = vipMerged.needLogin() || content.needLogin()
        return VodRights(
            needVipLocal = vipMerged.needVip(),
            vipAllowedMemberGroupIdsLocal = vipMerged.vipAllowedMemberGroupIds(),
            requiredPurchaseLocal = vipMerged.requiredPurchase() || content.requiredPurchase(),
            priceLocal = resolvedPrice,
            needLoginLocal = needLogin,
        )
    }
}
