/*
 * Holds a single phone String, which is null until setPhone is called, with no format check.
 */
package cn.zentetra.vod.bean;

public class OpenRegister {
    
    private String phone;
    
    public String getPhone() {
        return phone;
    }
    
    public void setPhone(String phone) {
        this.phone = phone;
    }
}
