/*
 * Guide screen shown before a wireless send. It shows an explanatory text with the app name in
 * bold and a start button that switches the shared mediator out of OTG copy mode and opens
 * WiFiSenderActivity. Every onResume checks the optional permissions and requests them if any is
 * missing. If the first result of that request is a denial, this activity and the ones beneath it
 * in its task are closed.
 */
package com.lge.mobilemigration.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.PermissionUtil;

public class FileTransferGuideActivity extends BaseActivity implements View.OnClickListener {
	private View mStartBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_transfer_guide_activity);		
		this.setActionBar();
		this.setWidgetProperty();
		setNeedChackPermission(true);
	}
	
	/**
	 * The ActionBar lookup is null-guarded; the arrow is made clickable and routed to onClick,
	 * where it acts as back.
	 */
	private void setActionBar() {
		View v = findViewById(R.id.ActionBar);

		if (v != null) {
			TextView titleView = (TextView) v.findViewById(R.id.actionbar_title);
			titleView.setText(R.string.title_wireless_transfer);

			ImageView back_button = (ImageView) v.findViewById(R.id.actionbar_arrow);
			back_button.setClickable(true);
			back_button.setOnClickListener(this);
		}
	}
	
	/**
	 * Also replaces mStartBtn, so after a configuration change onClick compares against the newly
	 * inflated button.
	 */
	private void setWidgetProperty() {

		mStartBtn = findViewById(R.id.start_button);
		mStartBtn.setClickable(true);
		mStartBtn.setOnClickListener(this);
		
		TextView startText = (TextView) findViewById(R.id.start_text);
		
		SpannableStringBuilder  spannableText = new SpannableStringBuilder();
		
		String totalText = getString(R.string.wifi_send_desc)+"\n\n"+getString(R.string.tap_start_below);
		String subText = getString(R.string.app_name_LG_Switch);
		
		// indexOf returns -1 when the translated text does not contain the app-name string, and
		// then no bold span is set. Otherwise, with the name at index 10 and 9 characters long,
		// characters 10 to 19 (end exclusive) become bold.
		int start = totalText.indexOf(subText);
		
		spannableText.append(totalText);
		
		if(start >= 0){
				// SPAN_INCLUSIVE_INCLUSIVE also bolds text later inserted at either edge of the
				// span.
				spannableText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start+subText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		startText.setText(spannableText);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    MMLog.d("onConfigurationChanged()");
	    // The layout is inflated again so resources for the new configuration apply, and both
	    // setup methods rerun because the old views and their listeners are gone.
	    setContentView(R.layout.file_transfer_guide_activity);
	    this.setActionBar();
	    this.setWidgetProperty();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A true result only means a request was issued; the answer arrives in
		// onRequestPermissionsResult.
		if(checkOptionalPermissions(this)){
			MMLog.d("request optional ");
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		if(R.id.actionbar_arrow == v.getId()){
			onBackPressed();
		}else if (mStartBtn.getId() == v.getId()){
			// OTG mode is cleared in the shared mediator before the sender starts, so the next
			// screen runs the wireless path.
			BNRMediator.getInstance().setOTGCopyMode(false);
			Intent intent = new Intent(mContext, WiFiSenderActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Must match the case in onRequestPermissionsResult, or the answer would be passed to the base
	 * class instead.
	 */
	private static final int WIRELESS_TRANSFER_OPTIONAL_PERMISSION_REQUEST_CODE = 2;

	private boolean checkOptionalPermissions(Context context) {
		if (!PermissionUtil.hasOptionalPermissions(context)) {
			PermissionUtil.requestPermissionsIfNeeded(this, PermissionUtil.OPTIONAL_PERMISSIONS, WIRELESS_TRANSFER_OPTIONAL_PERMISSION_REQUEST_CODE);
			return true;
		}
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case WIRELESS_TRANSFER_OPTIONAL_PERMISSION_REQUEST_CODE:
				// Only the first grant result is read, so a denial of any later permission in the
				// request goes unnoticed here.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// nothing to do when granted
				} else if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
						// finishAffinity closes this activity and every activity below it in the
						// same task that shares its affinity.
						finishAffinity();
					}
				} else {
					MMLog.i("onRequestPermissionsResult   grantResults is empty !!  " + requestCode);
				}
				break;
			default:
				// Other request codes, such as those BaseActivity may issue, are left to the base
				// class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
}
