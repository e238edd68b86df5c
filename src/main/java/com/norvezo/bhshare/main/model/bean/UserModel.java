/*
 * Mutable bean for the current user's id, phone, name and role, each with a getter and setter. The
 * string fields start as "" and the role starts as 0. Getters therefore return non-null values
 * until a setter stores null.
 */
package com.norvezo.bhshare.main.model.bean;

public class UserModel {

    private String new_user_id = "";
    private String new_user_phone = "";
    private String new_user_name = "";
    /**
     * The role defaults to 0 until setNew_user_role is called.
     */
    private int new_user_role = 0;//用户类型

    public String getNew_user_id() {
        return new_user_id;
    }

    public void setNew_user_id(String new_user_id) {
        this.new_user_id = new_user_id;
    }

    public String getNew_user_phone() {
        return new_user_phone;
    }

    public void setNew_user_phone(String new_user_phone) {
        this.new_user_phone = new_user_phone;
    }

    public String getNew_user_name() {
        return new_user_name;
    }

    public void setNew_user_name(String new_user_name) {
        this.new_user_name = new_user_name;
    }

    public int getNew_user_role() {
        return new_user_role;
    }

    public void setNew_user_role(int new_user_role) {
        this.new_user_role = new_user_role;
    }
}
