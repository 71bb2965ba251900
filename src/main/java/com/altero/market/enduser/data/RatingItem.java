/*
 * Rating list entry that passes the fixed arguments "Action", "RATING" and 2 to ClickableItem. Its
 * title and item view are null, and fillItemView leaves the given view untouched.
 */
package com.altero.market.enduser.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.market.enduser.utils.ItemIconLoadingTask;

public class RatingItem extends ClickableItem implements ILongClickableItem, IListItem
{
	
	private static final long serialVersionUID = -1106802953548900204L;

	public RatingItem()
	{
		super("Action", "RATING", 2);
	}

	@Override
	public CharSequence getTitle(Context context) {
		return null;
	}

	public View creatItemView(LayoutInflater inflater, ViewGroup parent)
	{
		return null;
	}

	public void fillItemView(View itemView, ItemIconLoadingTask.OnLoadedListener listener)
	{
	}

}
