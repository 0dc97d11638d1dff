/*
 * Gson target whose data.users array holds entries that each pair a name string with a nested
 * UserInfo, so every hit carries both.
 */
package com.zallevex.snap.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserSearchResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    public UserListData data;

    public class UserListData {
        @Expose
        @SerializedName("users")
        public List<UserEntry> users;
    }

    public class UserEntry {
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("user")
        public UserInfo user;
    }
}
