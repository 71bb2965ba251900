/*
 * Serializable holder of one button's two drawable int values, its caption and its URL, all public
 * and mutable.
 */
package com.altero.market.enduser.utils;

import java.io.Serializable;

public class ButtonArray implements Serializable {
	private static final long serialVersionUID = 6284684427687856988L;

	public int mBtn_Drawable;
	public int mChk_Drawable;
	public String mCaption;
	public String mUrl;

}
