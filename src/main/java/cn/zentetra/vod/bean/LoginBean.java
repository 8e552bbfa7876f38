/*
 * Empty class: it declares no fields or methods.
 */
package cn.zentetra.vod.bean;

public class LoginBean {
}
