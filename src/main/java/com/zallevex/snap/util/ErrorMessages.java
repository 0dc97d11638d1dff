/*
 * Maps server error codes, both numeric strings and word codes, to Chinese user-facing messages.
 * The table is filled once in a static initializer and is only read afterwards. Unknown codes fall
 * back to a generic message with the code appended.
 */
package com.zallevex.snap.util;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {

    /**
     * Private and filled only by the static block, so every known code is listed there.
     */
    private static Map<String, String> errorMessages;

    static {
        errorMessages = new HashMap<>();
        errorMessages.put("1001", "用户手机号已存在");
        errorMessages.put("1002", "手机号格式不正确");
        errorMessages.put("1003", "密码格式不正确");
        errorMessages.put("1004", "验证码不正确");
        errorMessages.put("1005", "用户创建失败");
        errorMessages.put("1006", "获取手机验证码失败");
        errorMessages.put("1007", "用户不存在");
        errorMessages.put("1008", "用户帐号密码不匹配");
        errorMessages.put("1009", "更新用户信息失败");
        errorMessages.put("1010", "获取微信用户信息失败");
        errorMessages.put("1011", "该昵称已被占用");
        errorMessages.put("1012", "用户被屏蔽");
        errorMessages.put("1013", "昵称长度不能超过20个字符");
        errorMessages.put("2000", "视频找不到");
        errorMessages.put("2002", "数据已被删除");
        errorMessages.put("3001", "//TODO");
        errorMessages.put("4001", "问题不存在");
        errorMessages.put("4002", "回答不存在");
        errorMessages.put("4003", "评论不存在");
        errorMessages.put("4004", "已经回答过");
        errorMessages.put("4005", "sorry，你没有提问权限");
        errorMessages.put("4006", "今天的提问次数用完了，明天可再提哦~");
        errorMessages.put("5001", "话题不存在");
        errorMessages.put("unuse_code_avaliable", "发完邀请码才可以再次申请哦");
        errorMessages.put("already_apply_today", "今天名额已用完，明天再申请吧！");
        errorMessages.put("authority_denied", "没有发vip权限");
        errorMessages.put("unavailable_code", "缺少邀请码");
    }

    /**
     * A code missing from the table gets a "server returned error code:" prefix followed by the
     * code. A null code is not a key, so it yields the prefix followed by the text null.
     */
    public static final String getErrorMessage(String errorCode) {
        if (errorMessages.containsKey(errorCode)) {
            return errorMessages.get(errorCode);
        } else {
            return "服务器返回错误码:" + errorCode;
        }
    }
}
