/*
 * Builds the fixed list entries for a screen and holds them for the life of the instance: user and
 * downloading subject headings from string resources, a rating item and a comment item.
 */
package com.altero.market.enduser.data;

import android.content.Context;

import com.altero.market.enduser.R;

public class UIDataFactory
{

	private final SubjectItem mUserSubject;
	private final SubjectItem mDownloadSubject;
	private final RatingItem mRating;
	private final MyCommentItem mComment;
	private ProcessedItem mDownloadProcessInfo;
	private final Context mContext;
	
	private UIDataFactory(Context context)
	{
		mContext = context;
		String userName = mContext.getString(R.string.subject_user);
		mUserSubject = new SubjectItem(userName);
		String downloadName = mContext.getString(R.string.subject_downloading);
		mDownloadSubject = new SubjectItem(downloadName);
		mRating = new RatingItem();
		mComment = new MyCommentItem();
	}
	
	public static UIDataFactory createInstance(Context context)
	{
		// A null context is rejected here because the constructor reads string resources from it
		// straight away.
		if (context == null) {
			throw new NullPointerException("Context is null when create UIDataFactory.");
		}
		UIDataFactory df = new UIDataFactory(context);
		
		return df;
	}
}
