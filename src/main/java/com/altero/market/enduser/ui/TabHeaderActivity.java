/*
 * Builds a tab screen from a serialized list of button entries passed in the launching intent.
 * Each entry's ButtonArray supplies the tab's drawable and caption, and the URL that is put into
 * an ACTION_APP_LIST intent the tab hosts. The title bar has two variants chosen by TitleMode:
 * mode 2 shows a subtitle taken from the selected entry's caption, and any other mode shows the
 * plain title. Tab clicks update the title and switch tabs. A tab change then forwards window
 * focus to the embedded activity.
 */
package com.altero.market.enduser.ui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.R;
import com.altero.market.enduser.utils.ArrayListSerializable;
import com.altero.market.enduser.utils.ButtonArray;

import java.util.List;
import java.util.Map;

public class TabHeaderActivity extends TabActivity implements
		TabHost.OnTabChangeListener, MarketConstants {
	/**
	 * Each map holds its ButtonArray under "item". A tab's position in this list is also its tag
	 * and its tab index.
	 */
	private List<Map<String, Object>> mButtons = null;
	private TabHost mTabHost = null;
	/**
	 * Read from the "TitleMode" extra, with 1 as the default. Only the value 2 selects the
	 * subtitle variant.
	 */
	private int TitleMode = 1;
	private View mTitle1View = null;
	private View mTitle2View = null;
	private String TitleText = null;

	private View.OnClickListener OnButtonClick = new View.OnClickListener() {

		public void onClick(View view) {
			// The tag is the Integer index set in onCreate, so it matches both the mButtons
			// position and the TabHost index.
			int index = Integer.parseInt(view.getTag().toString());
			if (TitleMode == 2) {
				ButtonArray array2 = (ButtonArray) mButtons.get(index)
						.get("item");
				ShowTitle2(array2.mCaption);
			} else {
				ShowTitle1();
			}
			mTabHost.setCurrentTab(index);
			return;
		}
	};
	private View.OnClickListener searchListener = new View.OnClickListener() {

		public void onClick(View view) {
			TabHeaderActivity.this.onSearchRequested();
		}
	};

	/**
	 * Builds the content intent for tab index: the entry's URL under "URL" and an empty "TITLE".
	 */
	private Intent GetTuijian(int index) {
		Intent intent = new Intent(MarketConstants.ACTION_APP_LIST);
		Bundle bundle = new Bundle();
		ButtonArray array = (ButtonArray) mButtons.get(index).get("item");
		bundle.putString("URL", array.mUrl);
		bundle.putString("TITLE", "");
		intent.putExtras(bundle);
		return intent;
	}

	private void SetupViews() {
		mTabHost = ((TabHost) findViewById(android.R.id.tabhost));
		mTitle1View = findViewById(R.id.title1);
		mTitle2View = findViewById(R.id.title2);
	}

	private void ShowTitle1() {
		mTitle2View.setVisibility(View.GONE);
		((TextView) mTitle1View.findViewById(android.R.id.text1))
				.setText(TitleText);
		((ImageButton) mTitle1View.findViewById(R.id.btn_search))
				.setOnClickListener(searchListener);
		((ImageView) mTitle1View.findViewById(android.R.id.icon))
				.setImageResource(R.drawable.icon);
		mTitle1View.setVisibility(View.VISIBLE);
	}

	/**
	 * Text and subtitle are both set but then made INVISIBLE, so this variant shows only the icon
	 * and search button.
	 */
	private void ShowTitle2(String subTitle) {
		mTitle1View.setVisibility(View.GONE);
		((TextView) mTitle2View.findViewById(android.R.id.text1))
				.setText(TitleText);
		((TextView) mTitle2View.findViewById(android.R.id.text1))
				.setVisibility(View.INVISIBLE);
		((TextView) mTitle2View.findViewById(android.R.id.text2))
				.setText(subTitle);
		((TextView) mTitle2View.findViewById(android.R.id.text2))
				.setVisibility(View.INVISIBLE);
		((ImageButton) mTitle2View.findViewById(R.id.btn_search))
				.setOnClickListener(searchListener);
		((ImageView) mTitle2View.findViewById(android.R.id.icon))
				.setImageResource(R.drawable.icon);
		mTitle2View.setVisibility(View.VISIBLE);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		// The entry list is read first, because both the tab count and the initial subtitle depend
		// on it.
		ArrayListSerializable buttonData = (ArrayListSerializable) getIntent()
				.getSerializableExtra("com.altero.market.enduser.key");
		mButtons = buttonData.GetData();
		TitleMode = getIntent().getIntExtra("TitleMode", 1);
		TitleText = getIntent().getStringExtra("TitleText");
		SetupViews();
		int iButtonCount = mButtons.size();
		for (int i = 0; i < iButtonCount; i++) {
			View ButtonView = getLayoutInflater().inflate(
					R.layout.tab_indicator, null);
			View BtnIndicator = ButtonView.findViewById(R.id.btnindcator);
			Drawable btnDrawable = getResources().getDrawable(
					((ButtonArray) mButtons.get(i).get("item")).mBtn_Drawable);
			BtnIndicator.setBackgroundDrawable(btnDrawable);
			ButtonView.setTag(Integer.valueOf(i));
			TextView ButtonCaption = (TextView) ButtonView
					.findViewById(android.R.id.title);
			ButtonCaption.setText(((ButtonArray) mButtons.get(i).get("item")).mCaption);
			// The caption is set but hidden, so the indicator shows only the entry's drawable.
			ButtonCaption.setVisibility(View.INVISIBLE);
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(String.format(
					"tab%d", i));
			tabSpec.setIndicator(ButtonView).setContent(GetTuijian(i));
			mTabHost.addTab(tabSpec);
			// The listener is set after addTab, so it replaces the tab widget's own click
			// handling. That is why OnButtonClick calls setCurrentTab itself.
			ButtonView.setOnClickListener(OnButtonClick);
		}
		mTabHost.setOnTabChangedListener(this);
		// In mode 2 the first entry's caption is the initial subtitle, which matches the first tab
		// being selected.
		if (TitleMode == 2) {
			ButtonArray array2 = (ButtonArray) mButtons.get(0).get("item");
			ShowTitle2(array2.mCaption);
		} else {
			ShowTitle1();
		}
		return;
	}

	/**
	 * tabId is the "tab%d" tag given in onCreate, which is also the id the local activity manager
	 * uses for that tab's activity.
	 */
	public void onTabChanged(String tabId) {
		Activity activity = getLocalActivityManager().getActivity(
				tabId);
		if (activity != null)
			activity.onWindowFocusChanged(true);
	}
}
