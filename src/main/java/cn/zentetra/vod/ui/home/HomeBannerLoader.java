/*
 * Turns the banner configuration stored under the "home" config key into a list of VodBean items
 * for a carousel. The JSON value is parsed, and then the recommend tab reads the bannerSlides
 * array while other tabs read bannerSlidesByType keyed by category id. Slides are sorted by their
 * sort field. buildSlideVods first fetches as many latest videos as there are slides with no
 * target, then combineSlides turns each slide into an item: a detail request for a content id, a
 * link or image-only bean built locally, or a fetched video dressed with the slide's images. A
 * failure along the way yields fewer items or an empty list rather than an error.
 */
package cn.zentetra.vod.ui.home;

import android.text.TextUtils;

import app.session.RetrofitManager;

import api.VodApi;

import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.VodBean;

import app.config.ConfigStore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import io.reactivex.schedulers.Schedulers;

public final class HomeBannerLoader {

    /**
     * Fields are filled by parseSlide. An image field is null rather than blank when its keys are
     * missing or hold only whitespace, and contentId 0 means no content.
     */
    public static class BannerSlide {
        public int contentId;
        public String imageUrl;
        public String linkUrl;
        public String foregroundImageUrl;
        public String backgroundImageUrl;
        public int sort;
    }

    /**
     * 按配置解析并返回本地可直接使用的轮播数据列表。首页和子页面共用同一套逻辑，只通过
     * {@code isRecommendTab} / {@code categoryId} 决定取 value JSON 中的哪份轮播配置。
     *
     * @param vodService 影视 Api
     * @param valueJson 首页配置的value
     * @param categoryId 大类id
     * @param isRecommendTab 是否是推荐Tab
     * @return 影视vod列表
     */
    @NonNull
    public static Observable<List<VodBean>> loadBanners(VodApi vodService, String valueJson, int categoryId, boolean isRecommendTab) {
        JSONObject config;
        try {
            // A null or empty value parses as an empty object, so every switch below takes its
            // default; malformed JSON gives an empty list instead of an error.
            config = new JSONObject(TextUtils.isEmpty(valueJson) ? "{}" : valueJson);
        } catch (JSONException ignored) {
            return emptyBanners();
        }

        // Banners stay on unless bannerEnabled is explicitly false.
        if (!config.optBoolean("bannerEnabled", true)) {
            return emptyBanners();
        }

        List<BannerSlide> slides;
        if (isRecommendTab) {
            slides = parseSlides(config.optJSONArray("bannerSlides"));
        } else {
            slides = parseSlidesByType(config.optJSONObject("bannerSlidesByType"), categoryId);
        }

        if (slides == null || slides.isEmpty()) {
            return emptyBanners();
        }
        return buildSlideVods(vodService, slides, categoryId);
    }

    /**
     * 用第一个非空的图片地址补全缺失的封面和图片字段
     *
     * @param item 影视源
     */
    public static void fillMissingTitles(VodBean item) {
        if (item == null) {
            return;
        }
        // Example: with an empty cover and picture and an ambient URL "a", both cover and picture
        // become "a"; the ambient field itself is never filled here.
        String title = firstNonEmpty(item.getCoverUrl(), item.getPicUrl(), item.getAmbientUrl());
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (TextUtils.isEmpty(item.getCoverUrl())) {
            item.setCoverUrl(title);
        }
        if (TextUtils.isEmpty(item.getPicUrl())) {
            item.setPicUrl(title);
        }
    }

    public static boolean hasTarget(BannerSlide slide) {
        if (slide == null) {
            return false;
        }
        // A slide has a target when it names content, has a link starting with "http" (which also
        // matches https), or carries at least one image; placeholders are the slides with none of
        // these.
        if (slide.contentId > 0) {
            return true;
        }
        if (slide.linkUrl != null && slide.linkUrl.startsWith("http")) {
            return true;
        }
        return !TextUtils.isEmpty(slide.imageUrl)
                || !TextUtils.isEmpty(slide.foregroundImageUrl)
                || !TextUtils.isEmpty(slide.backgroundImageUrl);
    }

    public static boolean isImageOnlySlide(BannerSlide slide) {
        // Returns true only for slides that combineSlides sends to createBannerVod: no content id
        // and no http link, but some image.
        if (slide == null || slide.contentId > 0) {
            return false;
        }
        if (slide.linkUrl != null && slide.linkUrl.startsWith("http")) {
            return false;
        }
        return !TextUtils.isEmpty(slide.imageUrl)
                || !TextUtils.isEmpty(slide.foregroundImageUrl)
                || !TextUtils.isEmpty(slide.backgroundImageUrl);
    }

    public static boolean isPlaceholder(BannerSlide slide) {
        return slide != null && !hasTarget(slide);
    }

    @NonNull
    public static BannerSlide parseSlide(JSONObject item) {
        BannerSlide slide = new BannerSlide();
        slide.sort = item.optInt("sort", 0);
        slide.contentId = item.optInt("contentId", 0);
        // The numeric "id" key is only a fallback for a missing or zero contentId, and a string
        // "id" is ignored because of the instanceof check.
        if (slide.contentId == 0 && item.has("id") && item.opt("id") instanceof Number) {
            slide.contentId = item.optInt("id", 0);
        }
        // Each image field takes the first key in this order that holds non-blank text, so
        // imageUrl wins over singleImageUrl and so on down to thumbUrl.
        slide.imageUrl = firstNonEmpty(
                optTrimmedString(item, "imageUrl"),
                optTrimmedString(item, "singleImageUrl"),
                optTrimmedString(item, "singleImage"),
                optTrimmedString(item, "bannerImageUrl"),
                optTrimmedString(item, "bannerImage"),
                optTrimmedString(item, "image"),
                optTrimmedString(item, "pic"),
                optTrimmedString(item, "thumbUrl")
        );
        slide.foregroundImageUrl = firstNonEmpty(
                optTrimmedString(item, "foregroundImageUrl"),
                optTrimmedString(item, "cutoutImageUrl"),
                optTrimmedString(item, "subjectImageUrl")
        );
        slide.backgroundImageUrl = firstNonEmpty(
                optTrimmedString(item, "backgroundImageUrl"),
                optTrimmedString(item, "ambientImageUrl"),
                optTrimmedString(item, "plateImageUrl")
        );
        slide.linkUrl = optTrimmedString(item, "linkUrl");
        return slide;
    }

    public static String optTrimmedString(JSONObject obj, String key) {
        if (obj == null || !obj.has(key)) {
            return null;
        }
        String value = obj.optString(key, "").trim();
        // Returning null for blank text lets firstNonEmpty fall through to the next alias key.
        return value.isEmpty() ? null : value;
    }

    @NonNull
    public static List<BannerSlide> parseSlides(JSONArray arr) {
        if (arr == null || arr.length() == 0) {
            return new ArrayList<>();
        }
        List<BannerSlide> slides = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            // An entry that is not a JSON object is skipped, so one bad element does not drop the
            // whole list.
            try {
                slides.add(parseSlide(arr.getJSONObject(i)));
            } catch (Exception ignored) {
            }
        }
        // Sorts ascending by sort. Collections.sort is stable, so slides with equal sort values
        // keep their array order.
        sortSlides(slides);
        return slides;
    }

    @NonNull
    public static List<BannerSlide> parseSlidesByType(JSONObject byType, int categoryId) {
        if (byType == null || categoryId <= 0) {
            return new ArrayList<>();
        }
        // The map is keyed by the decimal category id; for example, category 12 reads the array at
        // "12". Ids of 0 or less give no slides.
        return parseSlides(byType.optJSONArray(String.valueOf(categoryId)));
    }

    public static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    @NonNull
    public static VodBean applySlideToBean(VodBean source, BannerSlide slide) {
        VodBean item = source != null ? source : new VodBean();
        // Starts the fetched video in single-image mode; applySlide switches it off only when the
        // slide provides a background, or a foreground with no plain image.
        item.setSingleImageMode(true);
        // Filling before applySlide gives the item a cover, so the background-only branch keeps
        // the video's own artwork. The second call fills cover and picture again from whatever
        // applySlide left.
        fillMissingTitles(item);
        applySlide(item, slide);
        fillMissingTitles(item);
        return item;
    }

    public static void applySlide(VodBean item, BannerSlide slide) {
        if (slide == null || item == null) {
            return;
        }
        // The branches below are checked independently and in order. For example, a slide with
        // both foreground and background gets the foreground as cover and picture and the
        // background as ambient, in layered mode.
        boolean hasForeground = !TextUtils.isEmpty(slide.foregroundImageUrl);
        boolean hasBackground = !TextUtils.isEmpty(slide.backgroundImageUrl);
        boolean hasImage = !TextUtils.isEmpty(slide.imageUrl);
        // 图层模式：前景图设到封面和图片字段，背景图设到氛围图字段
        if (hasForeground) {
            item.setCoverUrl(slide.foregroundImageUrl);
            item.setPicUrl(slide.foregroundImageUrl);
        }
        if (hasBackground) {
            item.setSingleImageMode(false);
            item.setAmbientUrl(slide.backgroundImageUrl);
        }
        // 单图模式：只有传统图片时才按传统图显示
        if (!hasForeground && !hasBackground && hasImage) {
            item.setSingleImageMode(true);
            item.setAmbientUrl("");
            item.setPicUrl(slide.imageUrl);
            item.setCoverUrl(slide.imageUrl);
        }
        // 只传前景图：氛围图为空时用封面填充
        if (hasForeground && !hasBackground && !hasImage) {
            item.setSingleImageMode(false);
            // Example: a slide with only foregroundImageUrl "f" ends with cover, picture and
            // ambient all "f" when the item had no ambient.
            if (TextUtils.isEmpty(item.getAmbientUrl())) {
                item.setAmbientUrl(item.getCoverUrl());
            }
        }
        // 只传背景图且没有封面：用背景图作封面
        if (!hasForeground && hasBackground && TextUtils.isEmpty(item.getCoverUrl())) {
            item.setSingleImageMode(false);
            item.setCoverUrl(slide.backgroundImageUrl);
            if (TextUtils.isEmpty(item.getPicUrl())) {
                item.setPicUrl(slide.backgroundImageUrl);
            }
        }
        // A blank linkUrl leaves any existing link on the item untouched.
        if (!TextUtils.isEmpty(slide.linkUrl)) {
            item.setLinkUrl(slide.linkUrl);
        }
    }

    @NonNull
    public static VodBean createBannerBean(BannerSlide slide) {
        VodBean vod = new VodBean();
        vod.setVodId(0);
        // Locally built beans carry vod id 0 and a remark string that differs from the one
        // createActivityBean sets.
        vod.setVodRemarks("轮播");
        applySlide(vod, slide);
        return vod;
    }

    @NonNull
    public static VodBean createActivityBean(BannerSlide slide) {
        VodBean vod = new VodBean();
        vod.setVodId(0);
        vod.setVodRemarks("活动");
        vod.setLinkUrl(slide.linkUrl);
        applySlide(vod, slide);
        return vod;
    }

    public static void sortSlides(List<BannerSlide> slides) {
        Collections.sort(slides, new Comparator<BannerSlide>() {
            @Override
            public int compare(BannerSlide left, BannerSlide right) {
                return Integer.compare(left.sort, right.sort);
            }
        });
    }

    @NonNull
    public static Observable<List<VodBean>> buildSlideVods(VodApi vodService, List<BannerSlide> slides, int categoryId) {
        // Only placeholder slides consume a fallback video, so this count sets how many latest
        // videos to request. Example: slides [content, placeholder, placeholder] request 2.
        int placeholderCount = 0;
        for (BannerSlide slide : slides) {
            if (isPlaceholder(slide)) {
                placeholderCount++;
            }
        }
        final int placeholders = placeholderCount;
        return fetchLatestVods(vodService, categoryId, placeholders).flatMap(fallbackVods ->
                combineSlides(slides, vodService, fallbackVods)
        );
    }

    @NonNull
    public static Observable<List<VodBean>> fetchLatestVods(VodApi vodService, int categoryId, int limit) {
        // With no placeholders, no request is made at all.
        if (limit <= 0) {
            return Observable.just(new ArrayList<VodBean>());
        }
        return vodService.listMoviesByTypeSorted(categoryId, 1, limit, "", "latest")
                .map(result -> takeVods(limit, result))
                .onErrorReturnItem(new ArrayList<VodBean>());
    }

    public static ObservableSource<List<VodBean>> combineSlides(List<BannerSlide> slides,
                                                    final VodApi vodService,
                                                    List<VodBean> fallbackVods) throws Exception {
        List<Observable<VodBean>> calls = new ArrayList<>();
        // A one-element array serves as a mutable counter over the fallback list, advancing once
        // for each placeholder that gets a video.
        final int[] fallbackIndex = new int[]{0};
        for (final BannerSlide slide : slides) {
            // Branch order sets priority: content id, then http link, then images alone, then
            // placeholder. A slide with both a content id and a link goes to the detail request.
            if (slide.contentId > 0) {
                calls.add(vodService.getVideoDetail(slide.contentId, "app", null)
                        .flatMap(result -> resolveSlideVod(slide, result))
                        .onErrorResumeNext(Observable.empty())
                );
            } else if (slide.linkUrl != null && slide.linkUrl.startsWith("http")) {
                calls.add(Observable.fromCallable(() -> createActivityVod(slide))
                        .onErrorResumeNext(Observable.empty())
                );
            } else if (isImageOnlySlide(slide)) {
                calls.add(Observable.fromCallable(() -> createBannerVod(slide))
                        .onErrorResumeNext(Observable.empty())
                );
            } else if (isPlaceholder(slide) && fallbackIndex[0] < fallbackVods.size()) {
                final VodBean fallbackBean = fallbackVods.get(fallbackIndex[0]++);
                calls.add(Observable.fromCallable(() -> applySlideToBean(fallbackBean, slide))
                        .onErrorResumeNext(Observable.empty())
                );
            }
        }
        if (calls.isEmpty()) {
            return Observable.just(new ArrayList<VodBean>());
        }
        // concat subscribes to the calls one after another, so the list keeps slide order and
        // empty calls leave no gaps.
        return Observable.concat(calls).toList().toObservable();
    }

    public static ObservableSource<VodBean> resolveSlideVod(BannerSlide slide, BaseResult<VodBean> result)
            throws Exception {
        // An unsuccessful or empty response contributes nothing instead of an empty bean.
        if (result == null || !result.isSuccess() || result.getData() == null) {
            return Observable.empty();
        }
        VodBean item = result.getData();
        applySlide(item, slide);
        return Observable.just(item);
    }

    public static VodBean createBannerVod(BannerSlide slide) throws Exception {
        return createBannerBean(slide);
    }

    public static VodBean createActivityVod(BannerSlide slide) throws Exception {
        return createActivityBean(slide);
    }

    public static List<VodBean> takeVods(int limit, PageResult<VodBean> result) throws Exception {
        if (result == null || !result.isSuccess() || result.getData() == null
                || result.getData().getList() == null) {
            return new ArrayList<>();
        }
        List<VodBean> vods = new ArrayList<>();
        for (VodBean item : result.getData().getList()) {
            if (item != null) {
                vods.add(item);
            }
            // The size check follows the add, so at most limit non-null items are kept, and null
            // entries do not count toward it.
            if (vods.size() >= limit) {
                break;
            }
        }
        return vods;
    }

    @NonNull
    public static Observable<List<VodBean>> loadHomeBanners() {
        // The home screen uses category 0 with the recommend tab, which reads bannerSlides.
        return loadBannersFromCache(RetrofitManager.INSTANCE.createJsonService(VodApi.class), 0, true);
    }

    /**
     * 从配置缓存读取首页 value，并调用 {@link #loadBanners} 构建轮播用 vod 列表（含首页推荐 / 子页面结构）。
     *
     * @param vodService          vod api 服务
     * @param categoryId          子页面分类 id；首页可填 0
     * @param isRecommendTab true 表示首页「推荐」使用 {@code bannerSlides}，否则 {@code bannerSlidesByType}
     */
    @NonNull
    public static Observable<List<VodBean>> loadBannersFromCache(@NonNull VodApi vodService, int categoryId, boolean isRecommendTab) {
        String json = ConfigStore.getValue("home");
        if (TextUtils.isEmpty(json)) {
            return emptyBanners();
        }
        return loadBanners(vodService, json, categoryId, isRecommendTab)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(emptyBanners());
    }

    @NonNull
    public static Observable<List<VodBean>> emptyBanners() {
        // Each call emits a new list, so callers may modify it.
        return Observable.just(new ArrayList<VodBean>());
    }
}
