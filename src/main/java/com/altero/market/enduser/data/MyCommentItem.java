/*
 * A ClickableItem with a fixed action, URL and auth level, whose list-row and long-click methods
 * give no view and no title.
 */
package com.altero.market.enduser.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.market.enduser.utils.ItemIconLoadingTask;

public class MyCommentItem extends ClickableItem implements IListItem, ILongClickableItem {

    /**
     * Version of the class for serialization
     */
	private static final long serialVersionUID = 5476334748126959947L;
	
    /**
     * Since equals compares only these three fixed values, every MyCommentItem equals every other.
     */
    public MyCommentItem() {
        super( "Action", "COMMENT", 2);
    }
    
    @Override
    public View creatItemView( LayoutInflater inflater, ViewGroup parent ) {
        return null;
    }
    
    @Override
    public void fillItemView( View itemView, ItemIconLoadingTask.OnLoadedListener listener ) {
    }

	@Override
	public CharSequence getTitle( Context context ) {
		return null;
	}
}
