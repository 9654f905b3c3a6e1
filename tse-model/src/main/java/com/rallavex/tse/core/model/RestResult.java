/*
 * Generic response envelope built through the static factories. success sets the flag and optional
 * data. error sets the code and message and leaves success at its default, false.
 */
package com.rallavex.tse.core.model;

import lombok.Data;

@Data
public class RestResult<T> {

    private boolean success;

    private String errorCode;

    private String errorMsg;

    private T data;

    public static <T> RestResult<T> success() {
        return success(null);
    }

    public static <T> RestResult<T> success(T data) {
        RestResult<T> result = new RestResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static <T> RestResult<T> error(String errorCode, String errorMsg) {
        RestResult<T> result = new RestResult<>();
        result.setErrorCode(errorCode);
        result.setErrorMsg(errorMsg);
        return result;
    }
}
