package com.dortabex.center.bean;

import java.util.List;

/**
 * A reply with a list: {"code", "msg", "data": {"rows": [...]}}.
 */
public class PageItem<T> extends BaseResult {
    private Page<T> data;

    public Page<T> getData() {
        return data;
    }

    public static class Page<T> {
        private List<T> rows;

        public List<T> getRows() {
            return rows;
        }
    }
}
