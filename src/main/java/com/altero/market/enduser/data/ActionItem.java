/*
 * A list row built either from an element's action, uri, icon, label and description attributes or
 * from the same values passed in directly. creatItemView inflates a row with a title and a second
 * text line, and tags it with a holder. fillItemView reads that holder back, so it expects a view
 * made by creatItemView.
 */
package com.altero.market.enduser.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.utils.ItemIconLoadingTask;

import org.xml.sax.Attributes;

public class ActionItem extends ClickableIconItem implements IListItem {
    
    private static final long serialVersionUID = 6484605860725494147L;
    public final String mLabel;
    public final String mDescription;
    
    class ViewHolder extends ClickableIconItem.ViewHolder {
        TextView nameView;
        TextView descriptionView;
    }

    private ActionItem(String Action, String Url, int AuthLevel, String IconUrl,
            String Label, String Description) {
        super(Action, Url, AuthLevel, IconUrl);
        mLabel = Label;
        mDescription = Description;
    }

    public static ActionItem create(Attributes atts) {
        String action = atts.getValue(ATTR_ACTION);
        String uri = atts.getValue(ATTR_URI);
        String icon = atts.getValue(ATTR_ICON);
        String label = atts.getValue("label");
        String description = atts.getValue("description");

        // Items parsed from XML get auth level 1, while the five-string factory below gives 2. The
        // icon attribute must be present, because the superclass constructor trims it.
        final int authLevel = 1;

        return new ActionItem(action, uri, authLevel, icon, label, description);
    }
    
    public static ActionItem create(String sAction, String sUri, String sIcon,
            String sLabel, String sDescription) {

        final int authLevel = 2;

        return new ActionItem(sAction, sUri, authLevel, sIcon, sLabel, sDescription);
    }

    @Override
    public View creatItemView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.action_item, container, false);
        ViewHolder holder = new ViewHolder();
        // This row has no icon. ClickableIconItem.getIconView therefore returns null for it, and
        // loadDrawable does nothing and returns false.
        holder.iconView = null;
        holder.nameView = (TextView)view.findViewById(android.R.id.text1);
        holder.descriptionView = (TextView)view.findViewById(android.R.id.text2);
        view.setTag(holder);
        return view;
    }

    @Override
    public void fillItemView(View itemView, ItemIconLoadingTask.OnLoadedListener listener) {
        ViewHolder holder = (ViewHolder)itemView.getTag();

        holder.nameView.setText(mLabel);

        // A null, empty or whitespace-only description hides the second line. INVISIBLE keeps its
        // space, so every row stays the same height.
        if (mDescription != null && mDescription.trim().length() > 0) {
            holder.descriptionView.setText(mDescription);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.INVISIBLE);
        }
    }

    public String getTitle() {
        return mLabel;
    }

    @Override
    public Drawable getDefault(Context context) {
        return null;
    }
}
