/*
 * Describes one user comment on an app, built by create from a comment element's attributes, with
 * the body text set later through setComment. creatItemView inflates the comment row and caches
 * its child views in a ViewHolder tag. fillItemView then reads that tag to show author, date,
 * rating and body. Because the holder extends IconItem.ViewHolder, IconItem.getIconView finds the
 * thumbnail through the same tag when the icon is loaded.
 */
package com.altero.market.enduser.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.utils.ItemIconLoadingTask;

import org.xml.sax.Attributes;

public final class CommentItem extends IconItem implements IListItem,View.OnClickListener {

    /**
     * Version of the class for serialization
     */
    private static final long serialVersionUID = 5708808241720000008L;

    /**
     * Label expected to appear in the xml
     */
    public static final String LABEL = "comment";

    /**
     * XML attributes reference which appear in the xml response.
     */
    private static final String ATTR_AUTHOR    = "author";
    private static final String ATTR_DATE      = "date";
    private static final String ATTR_RATING    = "rating";
    private static final String ATTR_URI       = "uri";
    /**
     * Author for comment
     */
    public final String mAuthor;

    /**
     * Date for comment
     */
    public final String mDate;

    /**
     * URL for comment
     */
    public final String mUrl;

    /**
     * Rating for comment
     */
    public final int    mRating;

    /**
     * Comment content for comment
     */
    public String  mComment;
    
    /**
     * Private so that instances come only from create; mComment stays null until setComment is
     * called.
     */
    private CommentItem(String iconUrl, String author, String date, int rating, String url ) {
        super( iconUrl );
        
        this.mAuthor = author;
        this.mDate = date;
        this.mRating = rating;
        this.mUrl = url;
    }
    
    
    /**
     * Static factory to create CommentItem from xml attributes.
     * 
     * @param atts
     *            The xml attributes of a comment.
     * @return A instance of CommentItem.
     */
    public static CommentItem create( Attributes atts ) {
    
        int rating = 0;
        
        String iconUrl = atts.getValue( ATTR_ICON );
        String author = atts.getValue( ATTR_AUTHOR );
        String date = atts.getValue( ATTR_DATE );
        String sRating = atts.getValue( ATTR_RATING );
        // The rating attribute must be present and numeric, or parseFloat throws. The cast
        // truncates toward zero, so "3.7" becomes 3 and "-0.5" becomes 0.
        rating = (int)(Float.parseFloat( sRating ));
        String uri = atts.getValue( ATTR_URI );
        
        return new CommentItem( iconUrl, author, date, rating , uri );
    }
    
    
    @Override
    public View creatItemView( LayoutInflater inflater, ViewGroup parent ) {
        View view = inflater.inflate( R.layout.comment_item, parent, false );
        
        ViewHolder holder = new ViewHolder();
        holder.iconView = ( ImageView ) view.findViewById( R.id.thumbnail );
        holder.authorView = ( TextView ) view.findViewById( R.id.author );
        holder.dataView = ( TextView ) view.findViewById( R.id.time );
        holder.ratingView = ( RatingBar ) view.findViewById( R.id.rating );
        holder.commentView = ( TextView ) view.findViewById( R.id.comment_body );
        holder.spamView = view.findViewById( R.id.spam_icon );
        // The item itself is the spam icon's listener, and its onClick does nothing with the
        // click.
        holder.spamView.setOnClickListener( this );
        
        view.setTag( holder );
        
        return view;
    }
    
    
    @Override
    public void fillItemView( View itemView, ItemIconLoadingTask.OnLoadedListener listener ) {
        ViewHolder holder = ( ViewHolder ) itemView.getTag();
        
        // Author
        holder.authorView.setText( mAuthor );
        holder.dataView.setText( mDate );
        holder.ratingView.setProgress( mRating );
        
        // setComment must have run before this, since a null mComment makes trim throw.
        holder.commentView.setText( mComment.trim() );
        
        // Rating
        if ( mRating >= 0 ) {
            // A negative rating hides the bar but keeps its space, because INVISIBLE still takes
            // up room in the layout.
            holder.ratingView.setVisibility( View.VISIBLE );
        } else {
            holder.ratingView.setVisibility( View.INVISIBLE );
        }
    }
    
    public void setComment( String comment ) {
        mComment = comment;
    }
    
    /**
     * Must extend IconItem.ViewHolder because getIconView casts the row tag to that type.
     */
    class ViewHolder extends IconItem.ViewHolder {
        TextView authorView;
        TextView dataView;
        TextView commentView;
        RatingBar ratingView;
        View spamView;
    }
    
    @Override
    public void onClick( View v ) {
    }

	/**
	 * Returning null makes IconItem.loadDrawable skip the default and fall through to the icon
	 * cache or a background load.
	 */
	@Override
	public Drawable getDefault( Context contect ) {
		return null;
	}
}
