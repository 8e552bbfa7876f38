package cn.zentetra.vod.ui.play

import cn.zentetra.vod.bean.VodBean
import com.google.gson.reflect.TypeToken

/**
 * Gson反序列化TypeToken：字幕列表
 */
class SubtitleListType : TypeToken<List<VodBean.GoMovieSubtitle>>()
