/*
 * Filters lists of categories and ranking tabs down to those the server reports as having videos,
 * sending one listing request per item on the io scheduler and gathering the survivors into a
 * single emitted list. Each item maps to either itself or nothing, and a request that fails keeps
 * its item rather than dropping it. A null or empty input short-circuits to an empty list without
 * any request. Ranking checks pass their sort through SortCodec first, and the plain top-ten entry
 * point uses the monthly sort.
 */
package cn.zentetra.vod.ui.home;

import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.Top10RankBean;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.bean.VodBean;

import api.VodApi;

import java.util.ArrayList;
import java.util.List;

import cn.zentetra.vod.ui.rank.SortCodec;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import io.reactivex.schedulers.Schedulers;

/** 首页分层列表数据加载 Rx 链工具. */
public final class HomeDataLoader {

    /** 对子分类列表依次检查「最新」有数据的项目. */
    public static Observable<List<TypeBean>> loadChildTypes(VodApi api, int parentId, List<TypeBean> children) {
        // Returning a list here rather than Observable.empty() means subscribers still get exactly
        // one emission.
        if (children == null || children.isEmpty()) {
            return Observable.just(new ArrayList<>());
        }
        // concatMap runs one check at a time and in input order, so the result keeps the order of
        // children. Categories without videos emit nothing and are dropped.
        return Observable.fromIterable(children)
                .concatMap(c -> fetchLatestChild(api, parentId, c))
                .filter(HomeDataLoader::isChildPresent)
                .toList().toObservable();
    }

    /** 对父分类列表依次检查「最新」有数据的项目. */
    public static Observable<List<TypeBean>> loadParentTypes(VodApi api, List<TypeBean> parents) {
        if (parents == null || parents.isEmpty()) {
            return Observable.just(new ArrayList<>());
        }
        return Observable.fromIterable(parents)
                .concatMap(p -> fetchLatestParent(api, p))
                .filter(HomeDataLoader::isParentPresent)
                .toList().toObservable();
    }

    /** 对 Top10 排行榜项目依次检查有数据的项目. */
    public static Observable<List<Top10RankBean>> loadTop10Ranks(VodApi api, List<Top10RankBean> top) {
        return loadSortedTop10Ranks(api, top, "month");
    }

    /** 使用指定排序对 Top10 排行榜项目依次检查有数据的项目. */
    public static Observable<List<Top10RankBean>> loadSortedTop10Ranks(VodApi api,
                                                                    List<Top10RankBean> top,
                                                                    String sort) {
        String sortBy = SortCodec.encode(sort);
        if (top == null || top.isEmpty()) {
            return Observable.just(new ArrayList<>());
        }
        // This is the same per-item check as the category loaders and keeps input order; each
        // rank's type id is sent as a string together with its child category id.
        return Observable.fromIterable(top)
                .concatMap(r -> fetchRank(api, sortBy, r))
                .filter(HomeDataLoader::isRankPresent)
                .toList().toObservable();
    }

    public static TypeBean pickChildIfHasVods(TypeBean c, PageResult result) throws Exception {
        return hasVods(result) ? c : null;
    }

    /**
     * The flatMap turns a listing with videos into the category and any other listing into an
     * empty stream; onErrorResumeNext swaps a failed request for the category itself, so network
     * trouble keeps a category visible.
     */
    public static ObservableSource<TypeBean> fetchLatestChild(VodApi api, int parentId, TypeBean c) throws Exception {
        return api.listMoviesByCategory(parentId, c.getId(), 1, 1, "latest")
                .subscribeOn(Schedulers.io())
                .flatMap(r -> pickChildIfHasVods(c, r) != null ? Observable.just(c) : Observable.<TypeBean>empty())
                .onErrorResumeNext(Observable.just(c));
    }

    public static boolean isChildPresent(TypeBean t) throws Exception {
        return t != null;
    }

    public static TypeBean pickParentIfHasVods(TypeBean p, PageResult result) throws Exception {
        return hasVods(result) ? p : null;
    }

    public static ObservableSource<TypeBean> fetchLatestParent(VodApi api, TypeBean p) throws Exception {
        // Uses the parent's own id in the first slot and 0 in the second, unlike the child check,
        // which passes the parent id and the child id.
        return api.listMoviesByCategory(p.getId(), 0, 1, 1, "latest")
                .subscribeOn(Schedulers.io())
                .flatMap(r -> pickParentIfHasVods(p, r) != null ? Observable.just(p) : Observable.<TypeBean>empty())
                .onErrorResumeNext(Observable.just(p));
    }

    public static boolean isParentPresent(TypeBean t) throws Exception {
        return t != null;
    }

    public static Top10RankBean pickRankIfHasVods(Top10RankBean r, PageResult result) throws Exception {
        return hasVods(result) ? r : null;
    }

    public static ObservableSource<Top10RankBean> fetchRank(VodApi api, String sortBy, Top10RankBean r) throws Exception {
        return api.listMoviesSorted(sortBy, String.valueOf(r.getTypeId()), "1", "1",
                r.getChildCategoryId())
                .subscribeOn(Schedulers.io())
                .flatMap(res -> pickRankIfHasVods(r, res) != null ? Observable.just(r) : Observable.<Top10RankBean>empty())
                .onErrorResumeNext(Observable.just(r));
    }

    public static boolean isRankPresent(Top10RankBean t) throws Exception {
        return t != null;
    }

    /**
     * 检查页面结果是否包含 VOD 列表，失败时返回 false（跳过项目）.
     */
    public static boolean hasVods(PageResult<VodBean> r) {
        // A null result, a failed response or missing data all count as having no videos.
        if (r == null || !r.isSuccess() || r.getData() == null) return false;
        // A positive total is enough even if the returned page is empty; with a total of 0, the
        // page's own list decides, so a non-empty list still counts.
        if (r.getData().getTotal() > 0) return true;
        return r.getData().getList() != null && !r.getData().getList().isEmpty();
    }
}
