/*
 * Turns an application-info XML response into an AppInfoData. startElement lowercases each tag
 * name and looks it up in a fixed table to build the matching item. application sets the title;
 * applicationDetail, subject, comment and item add list entries; permission goes to the permission
 * list. preview and description count only inside applicationDetail, which mInAppDetail and
 * mDetailItem track. Comment text goes to the latest comment at its end tag, and tags not in the
 * table fall through to RequestDataHandler.
 */
package com.altero.market.enduser.data.xml;

import com.altero.market.enduser.data.ActionItem;
import com.altero.market.enduser.data.AppDetailItem;
import com.altero.market.enduser.data.ApplicationItem;
import com.altero.market.enduser.data.CommentItem;
import com.altero.market.enduser.data.PermissionItem;
import com.altero.market.enduser.data.PreviewItem;
import com.altero.market.enduser.data.SubjectItem;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AppInfoDataHandler extends RequestDataHandler<XMLDataFactory.AppInfoData>
{
	private static final int LABEL_APPLICAION = 0;
	private static final int LABEL_APPDETAIL = 1;
	private static final int LABEL_SUBJECT = 2;
	private static final int LABEL_COMMENT = 3;
	private static final int LABEL_ACTION = 4;
	private static final int LABEL_MORE = 5;
	private static final int LABEL_PERMISSION = 6;
	private static final int LABEL_PREVIEW = 7;
	private static final int LABEL_DESCRIPTION = 8;

	/**
	 * Keys are lowercased so that startElement matches tags in any letter case. Note that the item
	 * tag maps to LABEL_ACTION.
	 */
	private static final HashMap<String, Integer> sSupportedLabels = new HashMap<String, Integer>();
	static
	{
		String label = XMLConstValues.LABEL_APPLICATION.toLowerCase();
		sSupportedLabels.put(label, LABEL_APPLICAION);

		label = XMLConstValues.LABEL_APPDETAIL.toLowerCase();
		sSupportedLabels.put(label, LABEL_APPDETAIL);

		label = XMLConstValues.LABEL_SUBJECT.toLowerCase();
		sSupportedLabels.put(label, LABEL_SUBJECT);

		label = XMLConstValues.LABEL_COMMENT.toLowerCase();
		sSupportedLabels.put(label, LABEL_COMMENT);

		label = XMLConstValues.LABEL_ITEM.toLowerCase();
		sSupportedLabels.put(label, LABEL_ACTION);

		label = XMLConstValues.LABEL_MORE.toLowerCase();
		sSupportedLabels.put(label, LABEL_MORE);
		
		label = XMLConstValues.LABEL_PERMISSION.toLowerCase();
		sSupportedLabels.put(label, LABEL_PERMISSION);

		label = XMLConstValues.LABEL_PREVIEW.toLowerCase();
		sSupportedLabels.put(label, LABEL_PREVIEW);

		label = XMLConstValues.LABEL_DESCRIPTION.toLowerCase();
		sSupportedLabels.put(label, LABEL_DESCRIPTION);
	}

	private boolean mInAppDetail;
	private AppDetailItem mDetailItem;
	private CommentItem mCommentItem;

	public AppInfoDataHandler()
	{
		super();
	}

	/**
	 * Clears the detail and comment tracking on top of the base reset.
	 */
	protected void initialize()
	{
		super.initialize();
		mInAppDetail = false;
		mDetailItem = null;
		mCommentItem = null;
	}

	protected XMLDataFactory.AppInfoData createData(String expires, String background)
	{
		return (XMLDataFactory.AppInfoData)XMLDataFactory.createNew(
				XMLType.APP_INFO, expires, background);
	}

	protected void startElement(String localName, Attributes attributes) throws SAXException
	{
		// Elements outside the root, or seen before the data object exists, are ignored entirely,
		// guidepost included.
		if (!isInRoot() || mData == null) {
			return;
		}

		String labname = localName.toLowerCase();
		Integer labid = sSupportedLabels.get(labname);
		if (labid == null) {
			super.startElement(localName, attributes);
		} else {
			switch (labid.intValue()) {
			case LABEL_APPLICAION:
				mData.setTitle(ApplicationItem.create(attributes));
				break;
			case LABEL_APPDETAIL:
				mDetailItem = AppDetailItem.create(attributes);
				mData.addItem(mDetailItem);
				mInAppDetail = true;
				break;
			case LABEL_SUBJECT:
				mData.addItem(SubjectItem.create(attributes));
				break;
			case LABEL_COMMENT:
				mCommentItem = CommentItem.create(attributes);
				mData.addItem(mCommentItem);
				break;
			case LABEL_ACTION:
				mData.addItem(ActionItem.create(attributes));
				break;
			// more has nothing to store and is skipped.
			case LABEL_MORE:
				break;
			case LABEL_PERMISSION:
				mData.addPermission(
						PermissionItem.create(attributes));
				break;
			// A preview outside applicationDetail is dropped, since there is then no detail item
			// to attach it to.
			case LABEL_PREVIEW:
				if (mInAppDetail && mDetailItem != null) {
					mDetailItem.addPreview(PreviewItem.create(attributes));
				}
				break;
			// description lands here because it has a table entry but no case. Its text is taken
			// in endElement instead.
			default:
				super.startElement(localName, attributes);
				break;
			}
		}
	}

	protected void endElement(String localName) throws SAXException
	{
		// Unlike startElement, these checks are case-sensitive, so only the exact spellings
		// applicationDetail, description and comment match.
		if (localName.equals(XMLConstValues.LABEL_APPDETAIL)) {
			mInAppDetail = false;
		}

		/*
		 * <applicationDetail> <description>...</description> </applicationDetail>
		 */
		if (localName.equals(XMLConstValues.LABEL_DESCRIPTION)) {
			if (mInAppDetail && mDetailItem != null) {
				mDetailItem.setDescription(getContent().trim());
			}
		}

		// Sets the trimmed element text on the comment created by the latest comment start tag.
		if (localName.equals(XMLConstValues.LABEL_COMMENT)) {
			mCommentItem.setComment(getContent().trim());
		}
	}
}
