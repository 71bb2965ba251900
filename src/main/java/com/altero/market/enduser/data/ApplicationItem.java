/*
 * Represents an installable application parsed from an element's attributes and shown as a list
 * row or a header with name, author, rating bar and a status label. Static strings, colours and
 * the default icon are shared by all instances and loaded once by init. fillItemView reads them,
 * so init must run before rows are filled. fillTitleView and getDefault call init themselves.
 */
package com.altero.market.enduser.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.ui.UIDataStore;
import com.altero.market.enduser.utils.ItemIconLoadingTask;
import com.altero.market.enduser.utils.PackageUtil;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * 资源类（如：游戏、软件）
 *
 */
public class ApplicationItem extends ClickableIconItem implements IListItem,
        IImportantData {
    private static final long serialVersionUID = -1047390690905759912L;

    public static final String LABEL = "application";

    private static final String ATTR_PACKAGE = "package";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_PRICE = "price";
    private static final String ATTR_AUTHOR = "author";
    private static final String ATTR_RATING = "rating";
    private static final String ATTR_VERSIONCODE = "versionCode";

    public final String mAuthor;
    public final String mName;
    public final String mPackage;
    public final String mPrice;
    public final int mRating;
    public final int mVersionCode;

    /**
     * Process-wide state written only inside init under the class lock. The first Context passed
     * in decides the resources.
     */
    private static PackageManager sPackageManager;

    private static String sUpdatableStr;
    private static String sInstalledStr;
    private static String sFreeStr;

    private static Drawable sDefaultIcon;

    private static int sDefaultColor = 0;

    private static int sDefaultTitleColor = 0;

    private static int sUpdateColor = 0;

    private static int sUpdateTitleColor = 0;

    private static boolean sInitialized = false;

    /**
     * Maps each rating from -1 to 10 to a label string. getRatingLabelRes clamps its input into
     * that range.
     */
    private static final transient HashMap<Integer, Integer> sRatingLabels = new HashMap<Integer, Integer>();

    static {
        sRatingLabels.put(-1, R.string.label_rating_unknow);
        sRatingLabels.put(0, R.string.label_rating_0);
        sRatingLabels.put(1, R.string.label_rating_1);
        sRatingLabels.put(2, R.string.label_rating_2);
        sRatingLabels.put(3, R.string.label_rating_3);
        sRatingLabels.put(4, R.string.label_rating_4);
        sRatingLabels.put(5, R.string.label_rating_5);
        sRatingLabels.put(6, R.string.label_rating_6);
        sRatingLabels.put(7, R.string.label_rating_7);
        sRatingLabels.put(8, R.string.label_rating_8);
        sRatingLabels.put(9, R.string.label_rating_9);
        sRatingLabels.put(10, R.string.label_rating_10);
    }

    private ApplicationItem(String Action, String Url, int AuthLevel,
            String IconUrl, String Package, String Name,int VersionCode, String Author,
            int Rating, String price) {
        super(Action, Url, AuthLevel, IconUrl);

        mAuthor = Author;
        mName = Name;
        mPackage = Package;
        mPrice = price;
        mRating = Rating;
        mVersionCode = VersionCode;
    }

    class ViewHolder extends ClickableIconItem.ViewHolder {
        TextView nameView;
        TextView authorView;
        TextView priceView;
        RatingBar ratingView;
    }

    public static ApplicationItem create(Attributes atts) {

        String action = atts.getValue(ATTR_ACTION);
        String url = atts.getValue(ATTR_URI);
        // authLevel and versionCode are required: a missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException and no item is built.
        int authLevel = Integer.parseInt(atts.getValue(ATTR_AUTHLEVEL));
        String iconUrl = atts.getValue(ATTR_ICON);
        String packageName = atts.getValue(ATTR_PACKAGE);
        String name = atts.getValue(ATTR_NAME);
        int versionCode = Integer.parseInt(atts.getValue(ATTR_VERSIONCODE));
        String author = atts.getValue(ATTR_AUTHOR);
        String sRating = atts.getValue(ATTR_RATING);
        int rating = 0;
        // A missing or empty rating becomes 0. Otherwise Math.round on the float gives the nearest
        // integer, for example "4.5" gives 5 and "3.4" gives 3.
        if (sRating != null && sRating.length() != 0) {
            rating = Math.round(Float.parseFloat(sRating));
        }
        String price = atts.getValue(ATTR_PRICE);

        return new ApplicationItem(action, url, authLevel, iconUrl, packageName,
                name,versionCode, author, rating, price);
    }

    @Override
    public View creatItemView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.application_item, container,
                false);

        // The holder is created and filled from the thumbnail, title, author, price_or_state and
        // rating ids. It is stored as the tag, where fillItemView and getIconView look for it.
        ViewHolder viewHolder = createHolder(view);

        view.setTag(viewHolder);
        return view;
    }
    /**
     *
     * 创建视图Holder
     * @param view
     * @return
     */
    ViewHolder createHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();
        setupHolder(view, viewHolder);
        return viewHolder;
    }

    @Override
    public void fillItemView(View view, ItemIconLoadingTask.OnLoadedListener listener) {
        // A null view is ignored. Otherwise the tag must hold the ViewHolder set by creatItemView
        // or fillTitleView.
        if (view != null) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.nameView.setText(mName);
            viewHolder.authorView.setText(mAuthor);

            viewHolder.ratingView.setProgress(mRating);
            // Only a non-negative rating makes the bar visible. A negative rating leaves whatever
            // visibility the layout already had.
            if (mRating >= 0) {
                viewHolder.ratingView.setVisibility(View.VISIBLE);
            }
            String sPrice;
            // The label is chosen like this: not installed gives the free string; installed with
            // an update for mVersionCode gives the updatable string; installed with no update
            // gives the installed string. Only the update case sets a text colour, and the other
            // cases leave the colour the view already has.
            if (PackageUtil.isPackageInstalled(
                    viewHolder.priceView.getContext(), mPackage)) {
                if (PackageUtil.isPackageHasUpdate(
                        viewHolder.priceView.getContext(), mPackage,
                        mVersionCode)) {
                    sPrice = sUpdatableStr;
                    viewHolder.priceView.setTextColor(sUpdateTitleColor);
                } else {

                    sPrice = sInstalledStr;
                }
            } else {
                sPrice = sFreeStr;
            }
            viewHolder.priceView.setText(sPrice);
            viewHolder.priceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     *
     * 加载静态资源
     * @param context
     */
    public static void init(Context context) {
        // Locking on the class and checking sInitialized means concurrent or repeated calls load
        // the resources once. Later calls with another Context change nothing.
        synchronized (ApplicationItem.class) {
            if (!sInitialized) {
                Resources res = context.getResources();
                sPackageManager = context.getPackageManager();
                sUpdatableStr = res.getString(R.string.updatable);
                sInstalledStr = res.getString(R.string.installed);
                sFreeStr = res.getString(R.string.free);
                sDefaultIcon = res.getDrawable(R.drawable.ic_def_app);
                sDefaultColor = res.getColor(R.color.foreground_normal);
                sDefaultTitleColor = res
                        .getColor(R.color.foreground_normal_title);
                sUpdateColor = res.getColor(R.color.foreground_update);
                sUpdateTitleColor = res.getColor(R.color.foreground_update_title);
                sInitialized = true;
            }
        }

    }

    /**
     * Wires an existing header view instead of inflating one. The holder is built and tagged first
     * because fillItemView reads it from the tag.
     */
    public View fillTitleView(View titleView) {
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.iconView = (ImageView) titleView.findViewById(R.id.thumbnail);

        viewHolder.nameView = (TextView) titleView.findViewById(R.id.title);

        viewHolder.authorView = (TextView) titleView.findViewById(R.id.author);

        viewHolder.priceView = (TextView) titleView.findViewById(R.id.price_or_state);

        viewHolder.ratingView = (RatingBar) titleView.findViewById(R.id.rating);

        titleView.setTag(viewHolder);

        // init must come before fillItemView, since the status strings it sets would otherwise
        // still be null. No listener is passed because no icon is loaded here.
        init(titleView.getContext());

        fillItemView(titleView, null);

        return titleView;
    }

    void setupHolder(View view, ViewHolder viewHolder) {
        viewHolder.iconView = (ImageView) view.findViewById(R.id.thumbnail);

        viewHolder.nameView = (TextView) view.findViewById(R.id.title);

        viewHolder.authorView = (TextView) view.findViewById(R.id.author);

        viewHolder.priceView = (TextView) view.findViewById(R.id.price_or_state);

        viewHolder.ratingView = (RatingBar) view.findViewById(R.id.rating);

    }

    public void putImportantData(UIDataStore uiData) {
        // A null store is ignored.
        if (uiData != null) {
            uiData.putImportantData(this);
        }
    }

    @Override
    public Drawable getDefault(Context context) {
        // The result is never null after init. So for this item, with a non-empty icon URL,
        // loadDrawable always shows this default and never reaches the icon cache or a background
        // load.
        init(context);
        return sDefaultIcon;
    }

    public static int getRatingLabelRes(int rating) {
        // The rating is clamped to the range -1 to 10, for example 15 becomes 10, -3 becomes -1
        // and 7 stays 7. Every value in that range has an entry, so the lookup never returns null.
        int clampedRating = Math.max(Math.min(rating, 10), -1);
        return sRatingLabels.get(clampedRating);
    }
}
