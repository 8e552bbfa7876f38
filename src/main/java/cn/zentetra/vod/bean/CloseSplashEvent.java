/*
 * Has no fields or logic, so an instance carries meaning only through its type.
 */
package cn.zentetra.vod.bean;

public class CloseSplashEvent {
    public CloseSplashEvent(){

    }
}
