/*
 * Asks the user to grant all-files access: it shows a description and a button that opens the
 * system settings page for this package, then closes itself. Each time it starts, or gets an
 * activity result, it re-checks the grant on Android R and later and closes once it is held.
 */
package com.lge.mobilemigration.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.utils.MMLog;

public class AllFilesPermissionActivity
		extends BaseActivity
		implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MMLog.d(" ");
		setTitle(R.string.app_name_LG_Switch_Data_Transfer);

		setContentView(R.layout.all_files_permisson);

		// The description resource is a format string whose single argument is filled with the app
		// name resource.
		TextView desc = (TextView) findViewById(R.id.all_files_permission_desc);
		desc.setText(String.format(
				getResources().getString(R.string.all_files_permisson_desc)
				, getResources().getString(R.string.app_name_LG_Switch_Data_Transfer)));

		findViewById(R.id.all_files_permission_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "package:" data URI points the settings screen at this app's own entry;
				// finish() right after means this screen does not wait to be returned to.
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				intent.setData(Uri.parse("package:" + getPackageName()));
				MMLog.d("startActivity     intent = " + intent);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Checking in onStart closes the screen at once when it is launched again after access was
		// already granted.
		checkPermissionAndFinish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setActionBar();
	}

	private void setActionBar() {
		View actionView = findViewById(R.id.ActionBar);
		if (actionView != null) {
			ImageView back = (ImageView) actionView.findViewById(R.id.actionbar_arrow);
			back.setClickable(true);
			back.setOnClickListener(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MMLog.d("onActivityResult()    " + requestCode + " / " + resultCode + " / " + data);
		checkPermissionAndFinish();
	}

	private void checkPermissionAndFinish() {
		// Below Android R the check never finishes the activity, so the screen stays until the
		// user leaves it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Environment.isExternalStorageManager()) {
				MMLog.d("checkPermissionAndFinish   granted");
				finish();
			}
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		MMLog.d("onClick   viewId: " + viewId);
		switch (viewId) {
			case R.id.actionbar_arrow:
				// finishAffinity also finishes the activities below this one in the task that
				// share its affinity, so the back arrow leaves them as well rather than returning
				// to the previous screen.
				finishAffinity();
				break;
		}
	}
}
