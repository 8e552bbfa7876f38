/*
 * Carries the result of a phone-number check, namely whether the number is registered plus a
 * message, through plain getters and setters.
 */
package cn.zentetra.vod.bean;

public class PhoneCheckBean {
    private boolean registered;
    private String message;

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Builds a debug string with the message in quotes; a null message prints as 'null'.
     */
    @Override
    public String toString() {
        return "PhoneCheckBean{" +
                "registered=" + registered +
                ", message='" + message + '\'' +
                '}';
    }
}
