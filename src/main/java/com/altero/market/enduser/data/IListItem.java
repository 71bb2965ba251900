package com.altero.market.enduser.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.market.enduser.utils.ItemIconLoadingTask;

import java.io.Serializable;

/**
 * Interface for DataItem.
 * 
 * The data item which will be used to create list item should implements this
 * interface
 *
 */
public interface IListItem extends Serializable {

    /**
     * To create and return the root View of item, it will be called in
     * ListView.getView().
     * 
     * @param inflater
     *            LayoutInflater to inflate the resource layout file
     * @return The root View of item
     */
    View creatItemView( LayoutInflater inflater, ViewGroup parent );

    /**
     * To fill the layout View up using information which store in the Entity.
     * 
     * @param listener
     *            The {@code OnLoadedListener} used for
     *            {@link ItemIconLoadingTask}
     * @param rootView
     *            The root View of item
     */
    void fillItemView( View rootView, ItemIconLoadingTask.OnLoadedListener listener );
}
