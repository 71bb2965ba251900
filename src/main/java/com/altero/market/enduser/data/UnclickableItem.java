/*
 * Marker interface that adds no members to IListItem.
 */
package com.altero.market.enduser.data;

public interface UnclickableItem extends IListItem
{
}
