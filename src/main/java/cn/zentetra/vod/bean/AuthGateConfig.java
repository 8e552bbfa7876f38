/*
 * Login and registration gate settings kept as raw ints, plus a tips string for when registration
 * is closed. The boolean helpers treat only the value 1 as on.
 */
package cn.zentetra.vod.bean;

public class AuthGateConfig {
    private int force_login;
    private int has_logout;
    private int register_open;
    private String register_close_tips;

    public int getForceLogin() {
        return force_login;
    }

    public int getHasLogout() {
        return has_logout;
    }

    public String getRegisterCloseTips() {
        return register_close_tips;
    }

    public int getRegisterOpen() {
        return register_open;
    }

    /**
     * Any other value, such as 0 or 2, counts as not required.
     */
    public boolean isForceLoginRequired() {
        return force_login == 1;
    }

    /**
     * Only 1 means open; 0 and every other value read as closed.
     */
    public boolean isRegisterOpen() {
        return register_open == 1;
    }

    public void setForceLogin(int force_login) {
        this.force_login = force_login;
    }

    public void setHasLogout(int has_logout) {
        this.has_logout = has_logout;
    }

    public void setRegisterCloseTips(String register_close_tips) {
        this.register_close_tips = register_close_tips;
    }

    public void setRegisterOpen(int register_open) {
        this.register_open = register_open;
    }
}
