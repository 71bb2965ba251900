/*
 * Builds preview icon entries from SAX element attributes, with the auth level fixed at 1, no
 * default drawable, and the item view itself used as the icon view.
 */
package com.altero.market.enduser.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.xml.sax.Attributes;

public class PreviewItem extends ClickableIconItem
{

	private static final long serialVersionUID = -3460418886617576879L;

    private PreviewItem(String action, String uri, int authLevel, String icon) {
        super(action, uri, authLevel, icon);
    }

    /**
     * Any attribute that is absent from the element comes back null from getValue and is passed on
     * unchanged.
     */
    public static PreviewItem create(Attributes atts) {

        String action = atts.getValue(ATTR_ACTION);
        String uri = atts.getValue(ATTR_URI);
        String icon = atts.getValue(ATTR_ICON);

        return new PreviewItem(action, uri, 1, icon);
    }
    
	@Override
	public Drawable getDefault(Context context) {
		return null;
	}

	@Override
	public ImageView getIconView(View itemView) {
		// The caller must pass a view that is itself an ImageView, or this cast throws
		// ClassCastException.
		return (ImageView)itemView;
	}
}
