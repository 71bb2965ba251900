/*
 * Subclasses bind a row's views in SetupHolder and fill them from a name-to-value map in
 * FillHolder, with a DrawableManager for images.
 */
package com.altero.market.enduser.ui;

import android.view.View;

import com.altero.market.enduser.utils.DrawableManager;

import java.util.Map;

public abstract class ViewHolder {

    protected abstract void FillHolder(Map<String, Object> values, DrawableManager drawableManager);

    protected abstract void SetupHolder(View layout);
}
