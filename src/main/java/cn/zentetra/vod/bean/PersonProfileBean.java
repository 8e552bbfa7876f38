/*
 * Describes a person's profile with their list of works, as public fields filled and read
 * directly, with no accessors or defaults.
 */
package cn.zentetra.vod.bean;

import java.util.List;

/**
 * 功能描述: 人员信息详情数据结构
 */
public class PersonProfileBean {

    /**
     * One work entry; works may be null when nothing fills it.
     */
    public static class PersonProfileWorkBean {
        public int contentId;
        public String title;
        public String coverImg;
        public int releaseYear;
        public String contentType;
        public String updateRemark;
    }

    public int id;
    public String name;
    public String avatar;
    public String biography;
    public String birthday;
    public String birthplace;
    public String careerType;
    public int gender;
    public List<PersonProfileWorkBean> works;
}
