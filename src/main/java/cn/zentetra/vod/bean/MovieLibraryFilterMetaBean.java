/*
 * Holds filter options: lists of languages, regions, years and sub-categories, plus a flag for an
 * access-type filter. The list getters never return null; when a list was not set they hand back a
 * new empty ArrayList, so callers can iterate without a null check.
 */
package cn.zentetra.vod.bean;

import java.util.ArrayList;
import java.util.List;

public class MovieLibraryFilterMetaBean {
    
    private List<String> langs;
    private List<String> regions;
    private Boolean showAccessTypeFilter;
    private List<SubCategoryBean> subCategories;
    private List<String> years;
    
    /**
     * The fallback list is created afresh on every call and not stored, so adding to it leaves the
     * bean unchanged. When the field is set, the stored list itself is returned, and changes to it
     * do persist.
     */
    public List<String> getLangs() {
        return langs == null ? new ArrayList<>() : langs;
    }
    
    public List<String> getRegions() {
        return regions == null ? new ArrayList<>() : regions;
    }
    
    /**
     * Boxed Boolean with no fallback, unlike the list getters. It may be null, and unboxing it
     * then throws NullPointerException.
     */
    public Boolean getShowAccessTypeFilter() {
        return showAccessTypeFilter;
    }
    
    public List<SubCategoryBean> getSubCategories() {
        return subCategories == null ? new ArrayList<>() : subCategories;
    }
    
    public List<String> getYears() {
        return years == null ? new ArrayList<>() : years;
    }
    
    public void setLangs(List<String> langs) {
        this.langs = langs;
    }
    
    public void setRegions(List<String> regions) {
        this.regions = regions;
    }
    
    public void setShowAccessTypeFilter(Boolean showAccessTypeFilter) {
        this.showAccessTypeFilter = showAccessTypeFilter;
    }
    
    public void setSubCategories(List<SubCategoryBean> subCategories) {
        this.subCategories = subCategories;
    }
    
    public void setYears(List<String> years) {
        this.years = years;
    }
    
    public static class SubCategoryBean {
        
        private String name;
        private String slug;
        private long id;
        
        public long getId() {
            return id;
        }
        
        public String getName() {
            return name;
        }
        
        public String getSlug() {
            return slug;
        }
        
        public void setId(long id) {
            this.id = id;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public void setSlug(String slug) {
            this.slug = slug;
        }
    }
}
