/*
 * Holds only the numeric code of a server reply, with no setter.
 */
package com.ty.safepolice.base;

/**
 * 只取返回结果的 code，用来判断登录是否失效
 */
public class TokenBean {
    private int code;

    public int getCode() {
        return code;
    }
}
