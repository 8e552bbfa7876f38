package cn.zentetra.vod.bean;

import com.google.gson.annotations.SerializedName;

import cn.zentetra.vod.ui.home.HomeTypeItem;

/**
 * A category of the catalogue. Top-level categories have a parent id (type_pid) of 0.
 *
 * The catalogue's keys (type_id, type_name, ...) and the shorter ones (id, name, ...) fill the
 * same fields, and each pair of getters (getId and getTypeId, getPid and getParentId, ...) reads
 * one field.
 */
public class TypeBean implements HomeTypeItem {

    @SerializedName(value = "type_id", alternate = {"id"})
    private int typeId;
    @SerializedName(value = "type_name", alternate = {"name"})
    private String typeName;
    @SerializedName(value = "type_pid", alternate = {"pid", "parentId", "parent_id"})
    private int typePid;
    @SerializedName(value = "type_sort", alternate = {"sort"})
    private int typeSort;
    /** 1 when the category is enabled. */
    @SerializedName(value = "type_status", alternate = {"status"})
    private int typeStatus;
    /** A name to show instead of typeName; empty when there is none. */
    @SerializedName(value = "display_name", alternate = {"displayName", "alias"})
    private String displayName;
    @SerializedName(value = "type_extend", alternate = {"extend"})
    private ExtendBean typeExtend;

    public TypeBean() {
    }

    public TypeBean(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    public int getId() {
        return typeId;
    }

    public void setId(int id) {
        this.typeId = id;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    public String getName() {
        return typeName;
    }

    public String getTitle() {
        return typeName;
    }

    public void setName(String name) {
        this.typeName = name;
    }

    public int getTypePid() {
        return typePid;
    }

    public int getPid() {
        return typePid;
    }

    public int getParentId() {
        return typePid;
    }

    public int getParentTypeId() {
        return typePid;
    }

    public void setPid(int pid) {
        this.typePid = pid;
    }

    /**
     * The parent category a tab belongs to: the parent for a sub-category, the category itself
     * for a top-level one.
     */
    public int getMainTypeId() {
        return typePid > 0 ? typePid : typeId;
    }

    /**
     * This category's id when it is a sub-category, 0 for a top-level one (its page is the parent
     * itself).
     */
    public int getSubTypeId() {
        return typePid > 0 ? typeId : 0;
    }

    public int getTypeSort() {
        return typeSort;
    }

    public int getSort() {
        return typeSort;
    }

    public int getSortOrder() {
        return typeSort;
    }

    public int getTypeStatus() {
        return typeStatus;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setAlias(String alias) {
        this.displayName = alias;
    }

    public ExtendBean getExtend() {
        return typeExtend;
    }

    @Override
    public ExtendBean getExtendBean() {
        return typeExtend;
    }
}
