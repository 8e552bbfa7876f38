/*
 * Update-check record whose snake_case fields hold the version, OS, messages, update type and
 * three candidate links. Most members read or write a single field. getActionUrl picks one link by
 * priority. Two pairs of accessors, isHasUpdate/isUpdateAvailable and isRequired/isRequiredUpdate,
 * return the same two flags.
 */
package cn.zentetra.vod.bean;

public class AppUpdateBean {
    private int app_version_id;
    private long create_time;
    private String download_url;
    /**
     * Primitive flags default to false when unset.
     */
    private boolean has_update;
    private boolean is_required;
    private String jump_url;
    private String message;
    private String os;
    private String summary;
    private int type;
    private long update_time;
    /**
     * The value 2 is the only one checked here; it lets getActionUrl prefer download_url.
     */
    private int update_type;
    private String update_type_text;
    private String url;
    private String version;

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateTime(long update_time) {
        this.update_time = update_time;
    }

    public void setUpdateType(int update_type) {
        this.update_type = update_type;
    }

    public void setUpdateTypeText(String update_type_text) {
        this.update_type_text = update_type_text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getAppVersionId() {
        return app_version_id;
    }

    public long getCreateTime() {
        return create_time;
    }

    public String getDownloadUrl() {
        return download_url;
    }

    public String getJumpUrl() {
        return jump_url;
    }

    public String getMessage() {
        return message;
    }

    public String getOs() {
        return os;
    }

    public String getSummary() {
        return summary;
    }

    public int getType() {
        return type;
    }

    /**
     * Priority is download_url (only when update_type is 2), then jump_url, then url, and empty
     * strings count as missing. E.g. update_type 1 with both download and jump links set returns
     * the jump link. Returns "" rather than null when no link applies.
     */
    public String getActionUrl() {
        if (update_type == 2 && download_url != null && !download_url.isEmpty()) {
            return download_url;
        }
        if (jump_url != null && !jump_url.isEmpty()) {
            return jump_url;
        }
        if (url != null && !url.isEmpty()) {
            return url;
        }
        return "";
    }

    public long getUpdateTime() {
        return update_time;
    }

    public int getUpdateType() {
        return update_type;
    }

    public String getUpdateTypeText() {
        return update_type_text;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isHasUpdate() {
        return has_update;
    }

    public boolean isRequired() {
        return is_required;
    }

    public boolean isUpdateAvailable() {
        return has_update;
    }

    public boolean isRequiredUpdate() {
        return is_required;
    }

    public void setAppVersionId(int app_version_id) {
        this.app_version_id = app_version_id;
    }

    public void setCreateTime(long create_time) {
        this.create_time = create_time;
    }

    public void setDownloadUrl(String download_url) {
        this.download_url = download_url;
    }

    public void setHasUpdate(boolean has_update) {
        this.has_update = has_update;
    }

    /**
     * Writes is_required; the setter name drops the is_ prefix.
     */
    public void setRequired(boolean required) {
        is_required = required;
    }

    public void setJumpUrl(String jump_url) {
        this.jump_url = jump_url;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOs(String os) {
        this.os = os;
    }
}
