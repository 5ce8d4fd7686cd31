package com.dortabex.center.common.bean;

/**
 * A row that stands for a game the user keeps in a list.
 */
public class CollectItemType extends CommonItemType {
}
