/*
 * A Gson data object for a login request, written out as the JSON shown below with the four fields
 * as keys.
 */
package com.zallevex.snap.prefs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * {
 *   "phone": "",
 *   "name": "",
 *   "gender": 1,
 *   "password": ""
 * }
 */
public class LoginRequest {
    
    @Expose
    @SerializedName("phone")
    public String phone;
    
    @Expose
    @SerializedName("name")
    public String name;
    
    /**
     * A primitive int, so gender is always written, as 0 when the caller passes nothing else,
     * unlike the string fields.
     */
    @Expose
    @SerializedName("gender")
    public int gender;
    
    @Expose
    @SerializedName("password")
    public String password;
    
    public LoginRequest(String phone, String name, int gender, String password) {
        this.phone = phone;
        this.name = name;
        this.gender = gender;
        this.password = password;
    }
    
}
