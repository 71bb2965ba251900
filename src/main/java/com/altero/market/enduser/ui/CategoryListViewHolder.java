/*
 * Binds one category row. SetupHolder looks up the row's views once, and FillHolder copies the
 * name, subname and count from a row map and starts loading the thumbnail through the
 * DrawableManager.
 */
package com.altero.market.enduser.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.market.enduser.R;
import com.altero.market.enduser.utils.DrawableManager;

import java.util.Map;

class CategoryListViewHolder extends ViewHolder {
    int catalogId;
    TextView catalogName;
    TextView catalogSubName;
    TextView catalogCount;
    ImageView catalogThumbnail;

    @Override
    protected void SetupHolder(View convertView) {
        // catalogId stays -1 until FillHolder parses _title.
        catalogId = -1;
        catalogName = (TextView) convertView.findViewById(R.id.category_name);
        catalogSubName = (TextView) convertView
                .findViewById(R.id.subcategory_name);
        catalogCount = (TextView) convertView.findViewById(R.id.count);
        catalogThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
    }

    @Override
    protected void FillHolder(Map<String, Object> CatalogInfo,DrawableManager dm) {
        if (CatalogInfo != null) {
            String theappid=CatalogInfo.get("_title").toString();
            // _title must be a decimal integer, because Integer.parseInt throws
            // NumberFormatException otherwise.
            catalogId = Integer.parseInt(theappid);
            String SzName = CatalogInfo.get("_appname").toString();
            // _manufacturer fills the subname line and _cost fills the count line.
            String SzAuther = CatalogInfo.get("_manufacturer").toString();
            String Szprice = CatalogInfo.get("_cost").toString();
            String szThumbnailUrl;
            if (null != SzName) {
                catalogName.setText(SzName);
            }
            if (null != SzAuther) {
                catalogSubName.setText(SzAuther);
            }
            if (null != Szprice) {
                catalogCount.setText(Szprice);
            }

            // Resets to the default icon before handing the _icon URL to the drawable manager, so
            // a reused row does not start with an earlier image.
            catalogThumbnail.setImageDrawable(catalogThumbnail.getContext()
                    .getResources().getDrawable(R.drawable.ic_def_app));
            szThumbnailUrl=CatalogInfo.get("_icon").toString();
            dm.fetchDrawableOnThread(szThumbnailUrl, catalogThumbnail);
             }
    }

}
