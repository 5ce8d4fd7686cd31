package com.dortabex.center.bean;

/**
 * A reply with one object under data.rows: {"code", "msg", "data": {"rows": {...}}}.
 */
public class ResultDataItem<T> extends BaseResult {
    private Rows<T> data;

    public Rows<T> getData() {
        return data;
    }

    public static class Rows<T> {
        private T rows;

        public T getRows() {
            return rows;
        }
    }
}
