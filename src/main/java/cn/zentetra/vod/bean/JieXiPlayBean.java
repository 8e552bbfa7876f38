/*
 * Carries five String values (code, success, type, player and url) that are set and read
 * unchecked, plus a toString that prints them all.
 */
package cn.zentetra.vod.bean;

public class JieXiPlayBean {
    
    private String code;
    /**
     * success is a String, not a boolean, so callers compare text rather than test a flag.
     */
    private String success;
    private String type;
    private String player;
    private String url;
    
    public String getCode() {
        return code;
    }
    
    public String getPlayer() {
        return player;
    }
    
    public String getSuccess() {
        return success;
    }
    
    public String getType() {
        return type;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setCode(String code) {
        this.code = code;
    }
    
    public void setPlayer(String player) {
        this.player = player;
    }
    
    public void setSuccess(String success) {
        this.success = success;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    @Override
    public String toString() {
        return "JieXiPlayBean{" + "code='" + code + '\'' + ", success='" + success + '\'' + ", type='" + type + '\''
                + ", player='" + player + '\'' + ", url='" + url + '\'' + '}';
    }
}
