/*
 * Caches the views of one application list row and fills them from a string-keyed map. SetupHolder
 * looks the views up once per row view; FillHolder then sets name, author, a price-or-state label,
 * rating and icon. It checks the device for the package, so an installed app shows an updatable or
 * installed label instead of its price.
 */
package com.altero.market.enduser.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.utils.DrawableManager;
import com.altero.market.enduser.utils.PackageUtil;

import java.util.Map;

/**
 * applist View Holder to make list scroll smoothly
 * 
 */
class AppListViewHolder extends ViewHolder {
	TextView appCost;
	ImageView appIcon;
	TextView appName;
	TextView appAuthor;
	RatingBar appRating;
	View appDownloading;
	int appId;

	@Override
	protected void SetupHolder(View convertView) {
		appId = -1;
		appName = (TextView) convertView.findViewById(R.id.title);
		appIcon = (ImageView) convertView.findViewById(R.id.thumbnail);
		appAuthor = (TextView) convertView.findViewById(R.id.author);
		appCost = (TextView) convertView.findViewById(R.id.price_or_state);
		appRating = (RatingBar) convertView.findViewById(R.id.rating);
	}

	@Override
	protected void FillHolder(Map<String, Object> map, DrawableManager dm) {

		if (map != null) {
			// The "_title" entry is parsed as the numeric app id; a non-numeric value throws
			// NumberFormatException.
			String theappid = map.get("_title").toString();
			appId = Integer.parseInt(theappid);

			String labelName = map.get("_appname").toString();
			if (labelName != null) {
				appName.setText(labelName);
			}

			String labelAuthor = map.get("_manufacturer").toString();
			if (labelAuthor != null) {
				appAuthor.setText(labelAuthor);
			}
			String labelCost = map.get("_cost").toString();

			if (labelCost != null) {
				// Label choice: installed with a newer "_versioncode" shows the updatable text in
				// the update colour; installed otherwise shows the installed text; not installed
				// shows the cost, with "0" replaced by the free text.
				if (PackageUtil.isPackageInstalled(appCost.getContext(), map
						.get("_spackage").toString())) {
					if (PackageUtil.isPackageHasUpdate(appCost.getContext(),
							map.get("_spackage").toString(), Integer
									.parseInt(map.get("_versioncode")
											.toString()))) {
						labelCost = appCost.getContext().getString(
								R.string.updatable);
						appCost.setTextColor(appCost.getContext()
								.getResources()
								.getColor(R.color.foreground_update));
					} else {
						labelCost = appCost.getContext().getString(
								R.string.installed);
						appCost.setTextColor(appCost.getContext()
								.getResources()
								.getColor(R.color.foreground_normal_title));
					}
				} else {
					if (labelCost.equalsIgnoreCase("0")) {
						labelCost = appCost.getContext().getString(R.string.free);
					}
					appCost.setTextColor(appCost.getContext()
							.getResources()
							.getColor(R.color.foreground_normal_title));
				}
			}
			appCost.setText(labelCost);

			String ratingStr = map.get("_rating").toString();

			if (ratingStr != null && ratingStr.length() != 0) {
				// The rating is rounded to an int progress value, so "3.6" becomes 4; a rounded 0
				// hides the bar but keeps its space.
				int appRatings = Math.round(Float.parseFloat(ratingStr));
				if (appRatings != 0) {
					appRating.setProgress(appRatings);
					appRating.setVisibility(View.VISIBLE);
				} else {
					appRating.setVisibility(View.INVISIBLE);
				}
			} else {
				appRating.setVisibility(View.INVISIBLE);
			}


			// The default icon is set first so a reused row does not keep the previous app's icon
			// while the "_icon" URL is fetched.
			appIcon.setImageDrawable(appIcon.getContext().getResources()
					.getDrawable(R.drawable.ic_def_app));
			String iconUrl = map.get("_icon").toString();
			dm.fetchDrawableOnThread(iconUrl, appIcon);
		}
	}
}
