/*
 * Defines what the player needs to check login, VIP status and user group, and to prompt the user.
 */
package cn.zentetra.av.play;

public interface UserPermissionChecker {
    boolean isUserLoggedIn();
    boolean isVipUser();
    int getUserGroupId();
    void showLoginDialog(String message);
    void showVipDialog(String message);
}
