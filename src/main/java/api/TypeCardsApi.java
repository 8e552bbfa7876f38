package api;

import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.TypeBean;

import retrofit2.http.GET;
import retrofit2.http.Query;

import io.reactivex.Observable;

/**
 * 类型聚合卡片API
 */
public interface TypeCardsApi {
    
    /**
     * 获取类型聚合卡片数据
     * @param typeId 分类ID
     * @return 卡片数据
     */
    @GET("content/app/type-cards")
    Observable<BaseResult<TypeBean>> getTypeCards(@Query("type_id") int typeId);
}
