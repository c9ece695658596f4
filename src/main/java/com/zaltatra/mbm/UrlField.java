/*
 * Shows the address as single-line white text with a grey hint, padded by Dimens.iconMargin. It is
 * not edited in place: a tap asks the MbmActivity, which the context must be, to open the address
 * bar.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class UrlField extends TextView implements View.OnClickListener {
	private MbmActivity activity;

	public UrlField(Context context) {
		super(context);
		this.activity = (MbmActivity)context;
		setCursorVisible(true);
		setTextColor(Color.WHITE);
		setTextSize(Dimens.textSize);
		setSingleLine(true);
		setHint("Search or enter address");
		setHintTextColor(0xff999999);
		int padding = Dimens.iconMargin;
		setPadding(padding, 0, padding, 2);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		activity.openAddressBar();
	}	
}
