/*
 * Wraps a list of agreement entries. Each entry is a plain holder whose snake_case fields carry an
 * id, name, content, type, link, sort value, status, two timestamps and a type label. The
 * camelCase getters and setters read and write those fields directly, with no conversion or
 * validation, so the list and any string may be null.
 */
package cn.zentetra.vod.bean;

import java.util.List;

public class AgreementBean {
    private List<AgreementItem> list;

    /**
     * One agreement entry; each accessor maps a camelCase name onto the matching snake_case field.
     */
    public static class AgreementItem {
        private int agreement_id;
        private String agreement_name;
        private String agreement_content;
        private int agreement_type;
        private String agreement_url;
        /**
         * Stored as given; this class never orders entries by it.
         */
        private int agreement_sort;
        /**
         * Kept as a raw int; this class gives it no meaning.
         */
        private int agreement_status;
        /**
         * Both timestamps are stored as longs without conversion.
         */
        private long create_time;
        private long update_time;
        private String type_text;

        public int getAgreementId() {
            return agreement_id;
        }

        public String getAgreementName() {
            return agreement_name;
        }

        public String getAgreementContent() {
            return agreement_content;
        }

        public int getAgreementType() {
            return agreement_type;
        }

        public String getAgreementUrl() {
            return agreement_url;
        }

        public int getAgreementSort() {
            return agreement_sort;
        }

        public int getAgreementStatus() {
            return agreement_status;
        }

        public long getCreateTime() {
            return create_time;
        }

        public long getUpdateTime() {
            return update_time;
        }

        public String getTypeText() {
            return type_text;
        }

        public void setAgreementId(int agreement_id) {
            this.agreement_id = agreement_id;
        }

        public void setAgreementName(String agreement_name) {
            this.agreement_name = agreement_name;
        }

        public void setAgreementContent(String agreement_content) {
            this.agreement_content = agreement_content;
        }

        public void setAgreementType(int agreement_type) {
            this.agreement_type = agreement_type;
        }

        public void setAgreementUrl(String agreement_url) {
            this.agreement_url = agreement_url;
        }

        public void setAgreementSort(int agreement_sort) {
            this.agreement_sort = agreement_sort;
        }

        public void setAgreementStatus(int agreement_status) {
            this.agreement_status = agreement_status;
        }

        public void setCreateTime(long create_time) {
            this.create_time = create_time;
        }

        public void setUpdateTime(long update_time) {
            this.update_time = update_time;
        }

        public void setTypeText(String type_text) {
            this.type_text = type_text;
        }
    }

    /**
     * Returns the stored list, which is null if it was never set.
     */
    public List<AgreementItem> getList() {
        return list;
    }

    public void setList(List<AgreementItem> list) {
        this.list = list;
    }
}
