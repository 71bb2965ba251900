package com.altero.market.enduser.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.utils.ItemIconLoadingTask;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * 此类主要用于显示应用详情界面
 *
 */
public class AppDetailItem implements UnclickableItem {
    private static final long serialVersionUID = -4006083017699367501L;

    /**
     * Scratch state for getSizeStr, shared by all its recursive calls and cleared only in its
     * final branch.
     */
    private static StringBuffer print = new StringBuffer();
    private static String GMB = "";
   
    private static final String ATTR_DOWNLOADNUM = "downloadNum";
    private static final String ATTR_RATINGNUM = "ratingNum";
    private static final String ATTR_VERSIONNAME = "versionName";
    private static final String ATTR_SIZE = "size";

    public static final String LABEL = "applicationDetail";
    public static final String LABEL_DESCRIPTION = "description";

    static class ViewHolder {
        TextView downloadsCountView;
        TextView ratingsCountView;
        TextView descriptionView;
        TextView versionSizeView;

        View screenshotArea;
        ImageView screenshot1View;
        ImageView screenshot2View;
    }

    public final String mDownloadNum;
    public final String mRatingNum;
    public final String mVersionName;
    public final long mSize;

    /**
     * The order of addPreview calls decides which screenshot slot each preview fills.
     */
    private final ArrayList<PreviewItem> mPreviews;

    private String mDescription;
    
    private AppDetailItem(String DownloadNum, String RatingNum,
            String VersionName, long Size) {
        super();
        mPreviews = new ArrayList<PreviewItem>();

        mDownloadNum = DownloadNum;
        mRatingNum = RatingNum;
        mVersionName = VersionName;
        mSize = Size;
    }

    public static AppDetailItem create(Attributes atts) {
        String downloadNum = atts.getValue(ATTR_DOWNLOADNUM);
        String ratingNum = atts.getValue(ATTR_RATINGNUM);
        String versionName = atts.getValue(ATTR_VERSIONNAME);
        // size is required, and Long.parseLong throws if it is missing or not a number.
        long size = Long.parseLong(atts.getValue(ATTR_SIZE));
        return new AppDetailItem(downloadNum, ratingNum, versionName, size);
    }

    /**
     * 将字节数转换成大小显示
     *
     * @param trafficPrint
     */
    private static String getSizeStr(long trafficPrint) {
        String send = null;
        // Uses decimal units with 1000 as the base. Each step appends the whole count for its unit
        // and recurses on the remainder, and the unit text is fixed by the largest unit reached.
        // After an MB step the KB count is padded to three digits, and a remainder under 1000
        // there appends "000" and the unit. For example, 1,500,000 makes the MB step append "1.",
        // the KB step append "500MB", and the zero remainder return "1.500MB"; 3,000,000 makes
        // "3." and then "3.000MB" in the final branch. A GB step instead appends the MB count,
        // padded to three digits, and the unit at once: 1,050,000,000 returns "1.050GB".
        if ((long) (trafficPrint / 1E09) > 0) {

            print.append((long) (trafficPrint / 1E09)).append(".");
            GMB = "GB";
            print.append(String.format(Locale.US, "%03d", (long) ((trafficPrint
                    - (long) (trafficPrint / 1E09) * 1E09) / 1E06))).append(GMB);
            send = getSizeStr(0);

        } else if ((long) (trafficPrint / 1E06) > 0) {
            if (GMB.length() == 0) {
                GMB = "MB";
            }
            print.append((long) (trafficPrint / 1E06)).append(
                    ".");

            send = getSizeStr((long) (trafficPrint - (long) (trafficPrint / 1E06) * 1E06));
        } else if ((long) (trafficPrint / 1000.0D) > 0) {
            if (GMB.length() == 0) {
                GMB = "KB";
            }
            long kb = (long) (trafficPrint / 1000.0D);
            print.append(GMB.equals("KB") ? String.valueOf(kb) : String.format(Locale.US, "%03d", kb)).append(
                    GMB);

            send = getSizeStr((long) (trafficPrint - (long) (trafficPrint / 1000.0D) * 1000.0D));

        } else {
            // Final branch: it completes a size that ends at the point, returns what was built and
            // resets the shared state for the next call. A value under 1000 on the first call
            // appends nothing.
            if (print.length() > 0 && print.charAt(print.length() - 1) == '.') {
                print.append("000").append(GMB);
            }
            send = print.toString();
            print.delete(0, print.length());
            GMB = "";
        }
        return send;
    }

    public void addPreview(PreviewItem previewItem) {
        mPreviews.add(previewItem);
    }

    public View creatItemView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.appdetail_item, container, false);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.downloadsCountView = (TextView) view
                .findViewById(R.id.info_downloads_count_label);

        viewHolder.ratingsCountView = (TextView) view
                .findViewById(R.id.info_ratings_count_label);

        viewHolder.descriptionView = (TextView) view
                .findViewById(R.id.info_description);

        viewHolder.versionSizeView = (TextView) view
                .findViewById(R.id.info_version_size);

        viewHolder.screenshotArea = view
                .findViewById(R.id.info_screenshot_layout);

        viewHolder.screenshot1View = (ImageView) view
                .findViewById(R.id.info_screenshot1);

        viewHolder.screenshot2View = (ImageView) view
                .findViewById(R.id.info_screenshot2);

        view.setTag(viewHolder);
        return view;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void fillItemView(View view, ItemIconLoadingTask.OnLoadedListener listener) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        viewHolder.downloadsCountView.setText(mDownloadNum);
        viewHolder.ratingsCountView.setText(mRatingNum);
        // setDescription must run before this, because trim() on a null description throws.
        viewHolder.descriptionView.setText(mDescription.trim());
        String sVerSize = viewHolder.versionSizeView.getContext().getString(
                R.string.version_size, mVersionName, getSizeStr(mSize));

        viewHolder.versionSizeView.setText(sVerSize);

        int count = mPreviews.size();

        // Only the first two previews are shown, and any later ones are ignored.
        if (count == 0) {
            viewHolder.screenshotArea.setVisibility(View.GONE);
            viewHolder.screenshot1View.setVisibility(View.GONE);
            viewHolder.screenshot2View.setVisibility(View.GONE);
        } else {
            if (count > 0) {
                PreviewItem preview = mPreviews.get(0);
                if (preview != null) {
                    preview.loadDrawable(viewHolder.screenshot1View, listener);
                }
            }
            if (count > 1) {
                PreviewItem preview = mPreviews.get(1);
                if (preview != null) {
                    preview.loadDrawable(viewHolder.screenshot2View, listener);
                }
            }

            viewHolder.screenshotArea.setVisibility(View.VISIBLE);
        }
    }

}
