package com.dortabex.center.bean;

/**
 * A reply whose data is one object: {"code", "msg", "data": {...}}.
 */
public class BaseDataResult<T> extends BaseResult {
    private T data;

    public T getData() {
        return data;
    }
}
