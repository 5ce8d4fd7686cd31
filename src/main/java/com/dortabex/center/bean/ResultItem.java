package com.dortabex.center.bean;

/**
 * A reply whose data is a ResultData (activation, game description, statistics).
 */
public class ResultItem extends BaseResult {
    private ResultData data;

    public ResultData getData() {
        return data;
    }
}
