/*
 * Holds one user's profile as eight strings, built either from explicit values or from the current
 * row of an Android database cursor. The cursor constructor reads each field by column name
 * through getString and never moves the cursor. The caller must therefore position the cursor on a
 * row before building the object.
 */
package com.rendavik.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Serializable works for every field here because all eight fields are Strings.
 */
public class user implements Serializable{

    private String userId;
    private String password;
    private String phone;
    private String userName;
    private String headPic;
    private String email;
    private String introduce;
    private String inviteCode;

    public user(String userId, String password, String phone, String userName, String headPic, String email,
                String introduce, String inviteCode) {
        super();
        this.userId = userId;
        this.password = password;
        this.phone = phone;
        this.userName = userName;
        this.headPic = headPic;
        this.email = email;
        this.introduce = introduce;
        this.inviteCode = inviteCode;
    }

    /**
     * Looks up the column index by name, then reads that column from the cursor's current row. For
     * a column the cursor lacks, getColumnIndex gives -1, which getString then rejects.
     */
    public static String getString(Cursor c, String columnName) {
        return c.getString(c.getColumnIndex(columnName));
    }

    /**
     * The cursor must have all eight named columns and already sit on a valid row, for example
     * after moveToFirst returns true.
     */
    public user(Cursor c) {
        this.userId = getString(c, "userId");
        this.password = getString(c, "password");
        this.phone = getString(c, "phone");
        this.userName = getString(c, "userName");
        this.headPic = getString(c, "headPic");
        this.email = getString(c, "email");
        this.introduce = getString(c, "introduce");
        this.inviteCode = getString(c, "inviteCode");
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getUserName() {
        return userName;
    }

    public String getHeadPic() {
        return headPic;
    }

    public String getEmail() {
        return email;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getInviteCode() {
        return inviteCode;
    }

}
