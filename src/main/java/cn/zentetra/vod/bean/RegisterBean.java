/*
 * Has no fields, so it carries no data; only its type is used.
 */
package cn.zentetra.vod.bean;

public class RegisterBean {
}
