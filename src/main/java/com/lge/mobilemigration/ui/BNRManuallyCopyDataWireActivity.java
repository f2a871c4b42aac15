/*
 * Shows a paged guide for USB transfer, with a row of dot indicators that follows the selected
 * page. On each resume it first sends the user to the EULA screen if it has not been accepted;
 * otherwise it runs the notice UI through a helper. Results from those screens either close this
 * one or store the permission choice. The layout, action bar and pager are built again on create,
 * resume and configuration change, and mPrevPosition carries the selected page across each
 * rebuild.
 */
package com.lge.mobilemigration.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.ui.adapters.CopyDataWirePagerAdapter;
import com.lge.mobilemigration.ui.notice.NoticeUiHelper;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.SystemUtils;

public class BNRManuallyCopyDataWireActivity extends BaseActivity implements View.OnClickListener{

	private Context mContext;
	private LinearLayout mPageIndex;
	private CopyDataWirePagerAdapter pagerAdapter;
	/**
	 * Holds one indicator per page, indexed by page position, and is reallocated on each rebuild.
	 */
	private ImageView[] mPageIndexArr;
	/**
	 * Selected page, used both to restore the pager after a rebuild and to switch the old dot off
	 * when the page changes.
	 */
	private int mPrevPosition = 0;
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static Activity sActivity;
	/**
	 * Created only in checkPermissions, so it exists only after a resume that got past the EULA
	 * check.
	 */
	private NoticeUiHelper mNoticeUiHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MMLog.d("onCreate()");
		mContext = this;
		sActivity = this;
		MMLog.d("getAction() : " + getIntent().getAction());
		setContentView(R.layout.otg_guide_layout);
		setActionBar();
		setWidgetProperty();
		setNeedChackPermission(true);

	}

	private void setActionBar() {
		View actionView = findViewById(R.id.ActionBar);
		if ( actionView != null ) {
			TextView title = (TextView) actionView.findViewById(R.id.actionbar_title);
			title.setText(R.string.title_usb_transfer);
			ImageView back = (ImageView) actionView.findViewById(R.id.actionbar_arrow);
			back.setClickable(true);
			back.setOnClickListener(this);
		}
	}

	private void setWidgetProperty() {
		mPageIndex = (LinearLayout) findViewById(R.id.page_index);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		pagerAdapter = new CopyDataWirePagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// The page is set before the listener is attached, so no onPageSelected fires here;
		// setPageIndexBtn draws the dots straight from mPrevPosition instead.
		viewPager.setCurrentItem(mPrevPosition);
		mPageIndexArr = new ImageView[pagerAdapter.getCount()];
		setPageIndexBtn();

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				MMLog.d("onPageSelected = " + position);
				// For example, moving from page 0 to page 2 turns dot 0 off, turns dot 2 on, and
				// sets mPrevPosition to 2.
				mPageIndexArr[mPrevPosition].setImageResource(R.drawable.ic_page_view_off);
				mPageIndexArr[position].setImageResource(R.drawable.ic_page_view_on);
				mPrevPosition = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
	}

	private void setPageIndexBtn() {
		MMLog.d("mPrevPosition = " + mPrevPosition);
		// Cleared first because this runs on every rebuild; without it dots would pile up with
		// each resume.
		mPageIndex.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// With a single page no dots are drawn, and the array entries stay null.
		if (pagerAdapter.getCount() != 1) {
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				final ImageView index = new ImageView(this);
				// Four dp on each side, converted to pixels; the same params object is shared by
				// every dot.
				params.setMargins((int)SystemUtils.convertDpToPixel(4, mContext), 0,
						(int)SystemUtils.convertDpToPixel(4, mContext), 0);
				index.setLayoutParams(params);
				if( i == mPrevPosition )
					index.setImageResource(R.drawable.ic_page_view_on);
				else
					index.setImageResource(R.drawable.ic_page_view_off);
				mPageIndexArr[i] = index;
				mPageIndex.addView(index);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MMLog.d("onConfigurationChanged()");
		// Re-inflating replaces every view, so the action bar and pager must be wired again, while
		// mPrevPosition keeps the current page.
		setContentView(R.layout.otg_guide_layout);
		setActionBar();
		setWidgetProperty();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MMLog.d("onResume()");
		// Runs on every resume, so the EULA screen keeps coming back until it is accepted.
		checkAppAvailability();
		setActionBar();
		setWidgetProperty();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MMLog.d("onPause()");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.actionbar_arrow:
			onBackPressed();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MMLog.d("resultCode : " + resultCode + ", requestCode : " + requestCode);
		// Request 3000 is the EULA screen; result code 50 closes this screen. Request 3001 is not
		// started in this class: its code 50 stores false and closes, while RESULT_OK stores true.
		if (requestCode == 3000) {
			if (resultCode == 50) {
				finish();
			}
		} else if (requestCode == 3001) {
			if (resultCode == 50) {
				mNoticeUiHelper.updatePermissionPreference(false);
				finish();
			}  else if (resultCode == RESULT_OK) {
				mNoticeUiHelper.updatePermissionPreference(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void checkAppAvailability() {
		MMLog.d("checkAppAvailability");

		if (checkEulaPage()) {
			MMLog.d("Run EULA");
			// Returning here skips the notice UI until the EULA has been accepted.
			return;
		} else if (checkPermissions()) {
			MMLog.d("Run KCC UI");
			//KCC notice display
		}
	}

	private boolean checkEulaPage() {
		MMLog.i("checkEulaPage! " );
		boolean returnValue = false;
		SharedPreferences pref = getSharedPreferences("ui", Context.MODE_PRIVATE);
		// The flag defaults to false, so the EULA is shown on first run or whenever the preference
		// is missing.
		boolean eulaCheck = pref.getBoolean("intro_eula_page", false);
		if (eulaCheck == false) {
			Intent intent = new Intent(BNRManuallyCopyDataWireActivity.this, EulaViewActivity.class);
			// REORDER_TO_FRONT brings an existing EulaViewActivity in the task forward instead of
			// stacking a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, 3000);
			returnValue = true;
		}
		return returnValue;
	}
	
	private boolean checkPermissions() {
		boolean result;
		// A new helper replaces the previous one on each call, and it is the one onActivityResult
		// later updates.
		mNoticeUiHelper = new NoticeUiHelper(this);
		result = mNoticeUiHelper.runNoticeUiIfNeeded();
		return result;
	}
}
