package cn.zentetra.vod.bean;

import eb.c_2;

import java.util.List;

public class DanmuListGoWrapper {
    /**
     * list stays null until it is set, so check it before iterating.
     */
    @c_2("list") private List<UgcDanmakuDto> list;
    public List<UgcDanmakuDto> getList() { return list; }
    public void setList(List<UgcDanmakuDto> list) { this.list = list; }
}
