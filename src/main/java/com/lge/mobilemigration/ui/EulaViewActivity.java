/*
 * Shows the end-user license agreement in a WebView, loading a bundled HTML asset picked from the
 * device locale's language and country. Without a "request_from" extra equal to "menu", the screen
 * is an accept step. Agree stores a flag in the "ui" preferences and returns RESULT_OK, and Cancel
 * returns result code 50. In that mode the back key also finishes the main and wired-copy
 * activities read at construction. Launched from the menu, the screen is read-only and its button
 * row is hidden.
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

public class EulaViewActivity extends Activity implements View.OnClickListener {
    private WebView mWebView;
    private Button mBtnCancel;
    private Button mBtnAgree;
    private LinearLayout mBtnLayout;
    private SharedPreferences mSharedPrefs;
    /**
     * Stays false unless onCreate sees the "menu" extra; it decides both whether the buttons are
     * shown and whether the back key closes the other activities.
     */
    private boolean mRequestFromMenu = false;

    /**
     * Both fields are read once, when this instance is constructed, from the static sActivity
     * fields, and either may be null. Later changes to those statics are not seen here.
     */
    MainActivity mainActivity = (MainActivity) MainActivity.sActivity;
    BNRManuallyCopyDataWireActivity copyDataWireActivity = (BNRManuallyCopyDataWireActivity) BNRManuallyCopyDataWireActivity.sActivity;

    /**
     * Needs setContentView to have run first, since every lookup goes through the inflated
     * ActionBar view. The arrow is hidden and its layout made unclickable, so this screen offers
     * no action-bar back navigation.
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
        base_title_text.setText(R.string.sp_end_user_license_agreement_NORMAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MMLog.d("");
        setContentView(R.layout.eula_view_activity);

        setActionbar();
        
        // Only the exact string "menu" switches modes; a missing extra reads as null, which
        // "menu".equals(null) treats as false, so the accept mode applies.
        if ("menu".equals(getIntent().getStringExtra("request_from"))) {
            mRequestFromMenu = true;
        }

        loadWebView();

        mBtnLayout = (LinearLayout) findViewById(R.id.btn_layout);
        mBtnCancel = (Button) findViewById(R.id.eula_cancel);
        mBtnAgree = (Button) findViewById(R.id.eula_agree);

        // In menu mode no listeners are attached at all, so the hidden buttons could not act even
        // if made visible.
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
        String language = "file:///android_asset/eula-" + locale.getLanguage() + ".html";

        if (locale.getLanguage().equals("ko")
                || locale.getLanguage().equals("bg")
                || locale.getLanguage().equals("bs")
                || locale.getLanguage().equals("cs")
                || locale.getLanguage().equals("da")
                || locale.getLanguage().equals("de")
                || locale.getLanguage().equals("el")
                || locale.getLanguage().equals("es")
                || locale.getLanguage().equals("fi")
                || locale.getLanguage().equals("fr")
                || locale.getLanguage().equals("hu")
                || locale.getLanguage().equals("it")
                || locale.getLanguage().equals("ja")
                || locale.getLanguage().equals("lv")
                || locale.getLanguage().equals("nl")
                || locale.getLanguage().equals("no")
                || locale.getLanguage().equals("pl")
                || locale.getLanguage().equals("pt")
                || locale.getLanguage().equals("ro")
                || locale.getLanguage().equals("ru")
                || locale.getLanguage().equals("sk")
                || locale.getLanguage().equals("sv")
                || locale.getLanguage().equals("tr")
                || locale.getLanguage().equals("zh")
                || locale.getLanguage().equals("zh-HK")
                || locale.getLanguage().equals("zh-TW")) {

            // Chinese is split by country: zh with TW loads eula-zh-TW.html, zh with HK loads
            // eula-zh-HK.html, and any other zh country keeps the default eula-zh.html.
            if ("zh".equals(locale.getLanguage()) && "TW".equals(locale.getCountry())) {
                language = "file:///android_asset/eula-zh-TW.html"; 
                mWebView.loadUrl(language);
            } else if ("zh".equals(locale.getLanguage()) && "HK".equals(locale.getCountry())) {
                language = "file:///android_asset/eula-zh-HK.html";
                mWebView.loadUrl(language);
            } else {
                mWebView.loadUrl(language);
            }

        } else {
            language = "file:///android_asset/eula.html";
            mWebView.loadUrl(language);
        }
    }

    @Override
    protected void onDestroy() {
        MMLog.d("");
 
        // Tears the WebView down before super.onDestroy: history and cache (true also drops disk
        // files) are cleared and a blank page loaded, and destroy comes last because the WebView
        // must not be used after it.
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.loadUrl("about:blank");
        mWebView.destroy();
        
        super.onDestroy();
        // The views are dropped after destroy so nothing in this instance can call into the
        // destroyed WebView.
        mWebView = null;
        mSharedPrefs = null;
        mBtnCancel = null;
        mBtnAgree = null;
        mainActivity = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added still reports the options menu as handled.
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In accept mode, backing out of the agreement closes the main and wired-copy screens as
        // well. The event is still passed to super, which handles back for this activity. The
        // check does not test the key action, so it runs for both key down and key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !mRequestFromMenu) {
            if (mainActivity != null) {
                mainActivity.finish();
            }

            if (copyDataWireActivity != null) {
                copyDataWireActivity.finish();
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.eula_agree:
            // commit writes synchronously before finish, so the "intro_eula_page" flag is already
            // stored when the caller receives RESULT_OK.
            mSharedPrefs = getSharedPreferences("ui",
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean("intro_eula_page", true);
            editor.commit();

            setResult(RESULT_OK);
            finish();
            break;
        case R.id.eula_cancel:
            // Cancel returns result code 50 to the caller and writes nothing to preferences.
            setResult(50);
            finish();
            break;
        default:
            break;
        }
    }
}
