/*
 * Builds the address row: a bookmarks button on the left, a single-line URL field in the centre, a
 * one-pixel white line under the field and a go button on the right. The constructor adds the
 * children and calls layoutChildren, which sizes them from Dimens and can run again to reapply the
 * background and sizes. The bookmarks button adds a bookmark through the MbmActivity, and the go
 * button loads the field's text. updateGoButton shows the stop selector while the current web view
 * has useTempFavicon set.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zaltatra.mbmbeta.R;

public class AddressBar extends FrameLayout implements View.OnClickListener {
	private ImageButton bookmarksButton;
	private ImageButton goButton;
	private FrameLayout separator;
	private MbmActivity activity;
	private UrlField urlField;

	public AddressBar(Context context) {
		super(context);
		// The context must be an MbmActivity; any other Context makes this cast throw
		// ClassCastException.
		this.activity = (MbmActivity) context;
		this.setBackgroundColor(AppPrefs.getBackgroundColor());

		// add bookmarksButton
		bookmarksButton = new ImageButton(context);
		bookmarksButton.setBackgroundResource(R.drawable.bookmarks_selector);
		bookmarksButton.setOnClickListener(this);
		bookmarksButton.setScaleType(ImageView.ScaleType.FIT_XY);
		bookmarksButton.setAdjustViewBounds(false);
		addView(bookmarksButton);

		// add urlTextField
		this.urlField = new UrlField(context);
		this.addView(urlField);
		
		// add separator
		this.separator = new FrameLayout(context);
		this.separator.setBackgroundColor(Color.WHITE);
		// FrameLayout draws children in the order they were added, so the separator is drawn over
		// the URL field and the go button over both.
		this.addView(separator);

		// add goButton
		goButton = new ImageButton(context);
		goButton.setBackgroundResource(R.drawable.go_selector);
		goButton.setOnClickListener(this);
		goButton.setScaleType(ImageView.ScaleType.FIT_XY);
		goButton.setAdjustViewBounds(false);
		addView(goButton);

		layoutChildren();
	}

	public void updateGoButton() {
		if (activity.tabs.getCurrentWebView() != null && activity.tabs.getCurrentWebView().useTempFavicon) {
			goButton.setBackgroundResource(R.drawable.stop_selector);
		} else {
			goButton.setBackgroundResource(R.drawable.go_selector);
		}
	}

	public void layoutChildren() {
		this.setBackgroundColor(AppPrefs.getBackgroundColor());
		this.urlField.setTextSize(Dimens.textSize);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.buttonSize);
		// The top margin equals the bar height, so the bar sits one button height below its
		// parent's top.
		params.setMargins(0, Dimens.buttonSize, 0, 0);
		this.setLayoutParams(params);

		params = new LayoutParams(Dimens.buttonSize, Dimens.buttonSize);
		params.setMargins(Dimens.zero, 0, Dimens.zero, 0);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		bookmarksButton.setLayoutParams(params);

		params = new LayoutParams(LayoutParams.WRAP_CONTENT, Dimens.buttonSize);
		params.setMargins(0, Dimens.iconMargin + 5, 0, Dimens.iconMargin);
		params.width = Dimens.rowWidth;
		params.height = Dimens.iconSize;
		params.gravity = Gravity.CENTER;
		urlField.setLayoutParams(params);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, Dimens.buttonSize);
		// Example: with iconMargin 8 and iconSize 40, the line's top is 8 + 40 - 10 = 38 on
		// Lollipop or later, and 43 before it.
		int separatorTop = Dimens.iconMargin + Dimens.iconSize - (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 5 : 10);
		params.setMargins(10, separatorTop, 10, Dimens.iconMargin);
		// The width shrinks by 20 to match the 10-pixel margins on each side; the height is one dp
		// converted to pixels.
		params.width = Dimens.rowWidth - 20;
		params.height = Util.dpToPx(1);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		separator.setLayoutParams(params);

		params = new LayoutParams(Dimens.buttonSize, Dimens.buttonSize);
		params.setMargins(Dimens.zero, 0, Dimens.zero, 0);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		goButton.setLayoutParams(params);
	}

	public String getUrl() {
		return urlField.getText().toString();
	}

	@Override
	public void onClick(View v) {
		if (v == bookmarksButton) {
			activity.addBookmark();
		} else if (v == goButton) {
			activity.loadUrl(urlField.getText().toString());
		}
	}
	public void setUrl(String url) {
		urlField.setText(url);
	}
}
