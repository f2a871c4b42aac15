/*
 * Screen with two choices for copying data. The top button sets the shared Wi-Fi flag to false and
 * opens CategoryListActivity with the migration action. The bottom button sets it to true and
 * opens FileTransferGuideActivity. Either choice is blocked with a low-battery dialog when the
 * level is under 20. The layout is inflated in onResume rather than onCreate, so the views and
 * listeners are rebuilt on every return to the screen.
 */
package com.lge.mobilemigration.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.ui.dialog.DialogBuilder;
import com.lge.mobilemigration.utils.MMLog;

public class ManuallyCopyDataActivity extends BaseActivity implements View.OnClickListener {

	private View mlayoutBackup;

    private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MMLog.v("[ManuallyCopyDataActivity] onCreate()");

		// mContext is the BaseActivity field that onClick uses to build both intents.
		mContext = this;
		setNeedChackPermission(true);
	}

	/**
	 * Null-guarded like the rest of the setup; the arrow is routed to onClick, where it triggers
	 * back.
	 */
	private void setActionBar() {
		View v = findViewById(R.id.ActionBar);

		if (v != null) {
			TextView titleView = (TextView) v.findViewById(R.id.actionbar_title);
			titleView.setText(R.string.sp_main_copy_data_title);

			ImageView back_button = (ImageView) v.findViewById(R.id.actionbar_arrow);
			back_button.setClickable(true);
			back_button.setOnClickListener(this);
		}
	}

	/**
	 * The card itself is made unclickable and unfocusable, so input is taken only by its two inner
	 * buttons.
	 */
	private void setWidgetProperty() {
		mlayoutBackup = findViewById(R.id.main_layout_backup);
		if (mlayoutBackup != null) {
			mlayoutBackup.setClickable(false);
			mlayoutBackup.setSelected(false);
			mlayoutBackup.setFocusable(false);
			
			mlayoutBackup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						mlayoutBackup.setBackgroundResource(R.drawable.btn_command_focused_holo_light);
					} else {
						mlayoutBackup.setBackgroundResource(R.drawable.btn_command_normal_holo_light);
					}
				}
			});
			// The button container inside the card is forced visible, whatever its state in the
			// layout.
			mlayoutBackup.findViewById(R.id.main_btns).setVisibility(View.VISIBLE);
	
			ImageView backupImage = (ImageView) mlayoutBackup.findViewById(R.id.main_item_img);
			TextView backupDescription = (TextView) mlayoutBackup.findViewById(R.id.main_item_description);
			backupImage.setImageResource(R.drawable.ic_mainbackup_normal_2);
			backupDescription.setText(R.string.manually_copy_desc);
	
			MMLog.v("[ManuallyCopyDataActivity] setWidgetProperty()");
	
			// BottomButton
			TextView bottomButton = (TextView) mlayoutBackup.findViewById(R.id.btn_bottom);
			bottomButton.setSelected(true);
			bottomButton.setOnClickListener(this);
	
			bottomButton.setText(R.string.manually_copy_btn02);
			bottomButton.setSingleLine(true);
			bottomButton.setFocusable(true);
			bottomButton.setClickable(true);
	
			// TopButton
			TextView topButton = (TextView) mlayoutBackup.findViewById(R.id.btn_top);
			topButton.setSelected(true);
			topButton.setOnClickListener(this);
			
			topButton.setText(R.string.manually_copy_btn01);
			topButton.setSingleLine(true);
			topButton.setFocusable(true);
			topButton.setClickable(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		MMLog.v("onResume()");
		// onCreate sets no content view, so this call must come before setActionBar and
		// setWidgetProperty, which both look up views.
		setContentView(R.layout.bnr_manually_copy_data_activity);
		this.setActionBar();
		this.setWidgetProperty();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MMLog.v("onPause()");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the same way as onResume so the layout for the new configuration is used.
        setContentView(R.layout.bnr_manually_copy_data_activity);
		this.setActionBar();
		this.setWidgetProperty();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.actionbar_arrow:
			onBackPressed();
			break;
		case R.id.btn_bottom:
			// mBatteryLevel comes from BaseActivity: 19 shows the dialog and nothing starts, while
			// 20 or more goes on to the transfer.
			if (mBatteryLevel < 20) {
				DialogBuilder.showDialog(mLowBatteryToRunCopyDialog);
			} else {
				// The static flag is set even if mInterface is null; only the interface update and
				// notification clear depend on it.
				sIsWiFiTransfer = true;
				if (mInterface != null) {
					mInterface.setWifiTransfer(sIsWiFiTransfer);
					mInterface.clearNotification();
				}
				Intent intent = new Intent(mContext, FileTransferGuideActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.btn_top:
			if (mBatteryLevel < 20) {
				DialogBuilder.showDialog(mLowBatteryToRunBackupDialog);
			} else {
				// The top button sets the flag to false, the opposite of the bottom button, before
				// opening the category list.
				sIsWiFiTransfer = false;
				if (mInterface != null) {
					mInterface.setWifiTransfer(sIsWiFiTransfer);
					mInterface.clearNotification();
				}
				Intent intent = new Intent(mContext, CategoryListActivity.class);
				// The activity is started with this migration action string.
				intent.setAction("com.lge.mobilemigration.action.MIGRATION");
				startActivity(intent);
				
			}
			break;
		default:
			break;
		}
	}
}
