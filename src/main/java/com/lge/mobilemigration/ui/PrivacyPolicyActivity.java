/*
 * Shows the privacy policy in a WebView, reusing the license layout and its button IDs. Any
 * Chinese locale loads the Chinese asset, and every other locale loads the English one. Without a
 * "request_from" extra equal to "menu", Agree stores "intro_privacy_policy" in the "ui"
 * preferences and returns RESULT_OK, and Cancel returns result code 50. In that mode the back key
 * also finishes the main activity read at construction. From the menu the buttons are hidden.
 */
package com.lge.mobilemigration.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.utils.MMLog;

import java.util.Locale;

public class PrivacyPolicyActivity extends Activity implements View.OnClickListener {
    private WebView mWebView;
    private Button mBtnCancel;
    private Button mBtnAgree;
    private LinearLayout mBtnLayout;
    private SharedPreferences mSharedPrefs;
    private boolean mRequestFromMenu = false;

    /**
     * Read once from the static field when this instance is constructed, and it may be null.
     */
    MainActivity mainActivity = (MainActivity) MainActivity.sActivity;

    /**
     * Must run after setContentView; it hides the back arrow and disables its layout, so the
     * action bar offers no back navigation.
     */
    private void setActionbar() {
        // Action Bar Setting
        View action_bar_base_view = (View)findViewById(R.id.ActionBar);
        LinearLayout base_arrow_layout = (LinearLayout)action_bar_base_view.findViewById(R.id.actionbar_button);
        base_arrow_layout.setClickable(false);
        ImageView base_arrow_img = (ImageView)action_bar_base_view.findViewById(R.id.actionbar_arrow);
        base_arrow_img.setVisibility(View.GONE);
        TextView base_title_text = (TextView)action_bar_base_view.findViewById(R.id.actionbar_title);
        base_title_text.setPadding(40, 0, 0, 0);
        base_title_text.setText(R.string.sp_privacy_policy_NORMAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MMLog.d("");
        // The license layout is reused, which is why the view IDs below carry eula names.
        setContentView(R.layout.eula_view_activity);

        setActionbar();

        // Only the exact value "menu" selects the read-only mode; an absent extra reads as null
        // and keeps the accept mode.
        if ("menu".equals(getIntent().getStringExtra("request_from"))) {
            mRequestFromMenu = true;
        }

        loadWebView();

        mBtnLayout = (LinearLayout) findViewById(R.id.btn_layout);
        mBtnCancel = (Button) findViewById(R.id.eula_cancel);
        mBtnAgree = (Button) findViewById(R.id.eula_agree);

        if (mRequestFromMenu) {
            mBtnLayout.setVisibility(View.GONE);
        } else {
            mBtnCancel.setOnClickListener(this);
            mBtnAgree.setOnClickListener(this);
        }
    }
    
    private void loadWebView() {
        mWebView = (WebView) findViewById(R.id.eua_webview);
        Locale locale = getResources().getConfiguration().locale;
        // Only the language is checked, so zh-TW and zh-HK get the same Chinese page as zh-CN, and
        // for example a French locale gets the English page.
        if (locale.getLanguage().equals("zh")) {
            mWebView.loadUrl("file:///android_asset/privacypolicy-cn-zh.html");
        }else{
            mWebView.loadUrl("file:///android_asset/privacypolicy-cn-en.html");
        }
    }
  
    @Override
    protected void onDestroy() {
        MMLog.d("");
 
        // WebView cleanup runs before super.onDestroy, and destroy comes last because the WebView
        // must not be used after it.
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.loadUrl("about:blank");
        mWebView.destroy();
        
        super.onDestroy();
        mWebView = null;
        mSharedPrefs = null;
        mBtnCancel = null;
        mBtnAgree = null;
        mainActivity = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In accept mode, backing out also finishes the main activity. The event always continues
        // to super, and the check runs for both key down and key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !mRequestFromMenu) {
            if (mainActivity != null) {
                mainActivity.finish();
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.eula_agree:
            mSharedPrefs = getSharedPreferences("ui",
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean("intro_privacy_policy", true);
            // commit writes synchronously, so the flag is stored before RESULT_OK reaches the
            // caller.
            editor.commit();
            
            setResult(RESULT_OK);
            finish();
            break;
        case R.id.eula_cancel:
            // Cancel only returns result code 50; no preference is written.
            setResult(50);
            finish();
            break;
        default:
            break;
        }
    }
}
