/*
 * Read-only view of a video that can be written to a Parcel: id, display texts, poster URL,
 * credits, numeric year, area, language and category.
 */
package cn.zentetra.vod.ui.home;

import android.os.Parcelable;

import cn.zentetra.vod.bean.TypeBean;

public interface Vod extends Parcelable {

    String getId();

    String getName();

    String getSubtitle();

    String getDescription();

    String getPosterUrl();

    String getRemarks();

    String getDirector();

    String getActors();

    int getYear();
    String getArea();
    String getLanguage();

    TypeBean getType();
}
