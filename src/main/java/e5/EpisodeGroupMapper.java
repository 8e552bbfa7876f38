package e5;

/** Holds the load-more callback that AiSearchAdapter's "load more" row fires. */
public final class EpisodeGroupMapper {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
