package com.altero.market.enduser.data;

/**
 * The interface mark the instance is invisible, can only be obtained by
 * reference.
 * 
 * For invisible Data only.
 *
 */
public interface IInvisibleItem extends IDataItem {

}
