/*
 * Section heading whose text is a single label, built directly or from a SAX element's label
 * attribute and written into a TextView row.
 */
package com.altero.market.enduser.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.utils.ItemIconLoadingTask;

import org.xml.sax.Attributes;

public class SubjectItem implements UnclickableItem
{

	private static final long serialVersionUID = -681901963623664114L;
	
	public final String mLabel;
	
	public SubjectItem(String label)
	{
		mLabel = label;
	}
	
	public static SubjectItem create(Attributes atts)
	{
		// A missing label attribute yields null, and fillItemView then sets that null as the text.
		String label = atts.getValue("label");
		return new SubjectItem(label);
	}

	public static SubjectItem create(String label)
	{
		return new SubjectItem(label);
	}
	
	public View creatItemView(LayoutInflater inflater, ViewGroup parent)
	{
		return inflater.inflate(R.layout.subject_item, parent, false);
	}

	public void fillItemView(View itemView, ItemIconLoadingTask.OnLoadedListener listener)
	{
		// A null view, or any view that is not a TextView, is left unchanged.
		if (itemView != null && (itemView instanceof TextView)) {
			((TextView)itemView).setText(mLabel);
		}

	}
}
