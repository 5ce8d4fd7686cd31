package com.dortabex.center.common.bean;

/**
 * Marks an entry that comes in pages from the server.
 */
public interface PageItemType {
}
