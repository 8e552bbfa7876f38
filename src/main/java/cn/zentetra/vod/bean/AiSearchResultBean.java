/*
 * Gson maps an answer, a collapse setting, films, a recognized title and a catalog flag from the
 * keys named in @SerializedName.
 */
package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AiSearchResultBean {
    @SerializedName("answer")
    public String answer;
    /**
     * Boxed, so a missing key leaves it null rather than false.
     */
    @SerializedName("allowCollapse")
    public Boolean allowCollapse;
    @SerializedName("films")
    public List<VodBean> films;
    @SerializedName("recognizedTitle")
    public String recognizedTitle;
    @SerializedName("notInCatalog")
    public boolean notInCatalog;
}
