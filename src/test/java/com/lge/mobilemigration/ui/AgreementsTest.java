/*
 * Drives the agreement screens through Robolectric, checking what each screen returns and stores.
 * Setting up BNRManuallyCopyDataWireActivity makes it start the EULA for result. Each answer is
 * handed back with receiveResult, and pause/resume makes that screen check again what is still
 * missing. Agreements are read back from the "ui" shared preferences, which are the same file for
 * every activity of the app, so a flag written by one screen can be read through another. The home
 * menu test opens the same screens in a read-only mode. The privacy policy is checked both from
 * the menu and when agreed.
 */
package com.lge.mobilemigration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.ui.notice.NoticeUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The EULA and permission notice gate the cable guide; the home menu opens them read-only. */
@RunWith(RobolectricTestRunner.class)
public class AgreementsTest {

    /**
     * All flags checked here live in the private "ui" preferences. Any context of the app returns
     * the same file, so reading through the EULA or notice activity sees what the gated screen
     * would read.
     */
    private static SharedPreferences ui(Context c) {
        return c.getSharedPreferences("ui", Context.MODE_PRIVATE);
    }

    /** Starts the screen an activity asked for, as Android would, and returns it set up. */
    private static <T extends Activity> T open(Class<T> type, ShadowActivity.IntentForResult started) {
        // Fails at once if the gate started some other screen, before the intent is used to build
        // the wrong activity.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen has its views and has loaded its
        // page before the test clicks.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    @Test
    public void agreeingToEulaAndNoticeStoresThemAndLetsTheGatedScreenGoOn() {
        // Setting up the gated screen is enough to make it start the EULA for result, since a
        // fresh test has no flags stored.
        ActivityController<BNRManuallyCopyDataWireActivity> gated =
                Robolectric.buildActivity(BNRManuallyCopyDataWireActivity.class).setup();
        ShadowActivity gate = shadowOf(gated.get());

        // getNextStartedActivityForResult takes the intent off the shadow's queue, so each later
        // call sees only the next start.
        ShadowActivity.IntentForResult eulaStart = gate.getNextStartedActivityForResult();
        assertEquals(3000, eulaStart.requestCode);
        EulaViewActivity eula = open(EulaViewActivity.class, eulaStart);
        assertEquals("file:///android_asset/eula.html",
                shadowOf((WebView) eula.findViewById(R.id.eua_webview)).getLastLoadedUrl());
        // Agree must store the flag, answer RESULT_OK and finish, all within the click.
        eula.findViewById(R.id.eula_agree).performClick();
        assertTrue(ui(eula).getBoolean("intro_eula_page", false));
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
        assertTrue(eula.isFinishing());

        // Handing the result back is not enough on its own; the pause/resume below makes the gate
        // check again, and only then does it start the notice with 3001.
        gate.receiveResult(eulaStart.intent, Activity.RESULT_OK, null);
        gated.pause().resume();
        ShadowActivity.IntentForResult noticeStart = gate.getNextStartedActivityForResult();
        assertEquals(3001, noticeStart.requestCode);
        NoticeUiActivity notice = open(NoticeUiActivity.class, noticeStart);
        notice.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(notice).getResultCode());

        // The notice flag is read after the result is delivered and before the next resume.
        gate.receiveResult(noticeStart.intent, Activity.RESULT_OK, null);
        assertTrue(ui(notice).getBoolean("kcc_policy_agreed", false));
        gated.pause().resume();
        // Both agreed: the screen goes on to ask for the runtime permissions.
        assertEquals(1, gate.getNextStartedActivityForResult().requestCode);
        // Unlike the cancel case below, agreeing leaves the gated screen open.
        assertFalse(gated.get().isFinishing());
    }

    @Test
    public void cancellingEulaReturns50AndClosesTheGatedScreen() {
        ActivityController<BNRManuallyCopyDataWireActivity> gated =
                Robolectric.buildActivity(BNRManuallyCopyDataWireActivity.class).setup();
        ShadowActivity.IntentForResult eulaStart = shadowOf(gated.get()).getNextStartedActivityForResult();
        EulaViewActivity eula = open(EulaViewActivity.class, eulaStart);

        eula.findViewById(R.id.eula_cancel).performClick();
        // Cancel answers 50 rather than RESULT_CANCELED, and the EULA flag stays unset.
        assertEquals(50, shadowOf(eula).getResultCode());
        assertFalse(ui(eula).getBoolean("intro_eula_page", false));

        // Receiving 50 closes the gate straight away, with no resume needed.
        shadowOf(gated.get()).receiveResult(eulaStart.intent, 50, null);
        assertTrue(gated.get().isFinishing());
    }

    @Test
    @Config(qualifiers = "de")
    public void eulaInAListedLanguageShowsItsOwnPageFromTheAssets() throws Exception {
        BNRManuallyCopyDataWireActivity gated = Robolectric.buildActivity(BNRManuallyCopyDataWireActivity.class).setup().get();
        EulaViewActivity eula = open(EulaViewActivity.class, shadowOf(gated).getNextStartedActivityForResult());
        String url = shadowOf((WebView) eula.findViewById(R.id.eua_webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/eula-de.html", url);
        // AssetManager.open throws if the page isn't packaged, which fails the test; the stream is
        // only opened and closed.
        eula.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void homeMenuOpensAgreementsReadOnly() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);

        // Menu items start screens without a result, and getNextStartedActivity hands them back in
        // the order they were started.
        shadow.clickMenuItem(R.id.app_menu_eula);
        EulaViewActivity eula = Robolectric.buildActivity(EulaViewActivity.class,
                shadow.getNextStartedActivity()).setup().get();
        // Read-only mode hides the whole agree/cancel bar.
        assertEquals(View.GONE, eula.findViewById(R.id.btn_layout).getVisibility());

        shadow.clickMenuItem(R.id.app_menu_kcc_permission);
        NoticeUiActivity notice = Robolectric.buildActivity(NoticeUiActivity.class,
                shadow.getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, notice.findViewById(R.id.btn_cancel).getVisibility());
        Button ok = notice.findViewById(R.id.btn_ok);
        // In read-only mode the notice shows a single OK. Pressing it answers 50 and writes
        // nothing, so the key is absent rather than merely false.
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        assertEquals(50, shadowOf(notice).getResultCode());
        assertFalse(ui(notice).contains("kcc_policy_agreed"));

        shadow.clickMenuItem(R.id.app_menu_privacy_policy);
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                shadow.getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, policy.findViewById(R.id.btn_layout).getVisibility());
        // With the default config the policy page is the cn-en asset.
        assertEquals("file:///android_asset/privacypolicy-cn-en.html",
                shadowOf((WebView) policy.findViewById(R.id.eua_webview)).getLastLoadedUrl());
    }

    @Test
    public void agreeingToPrivacyPolicyStoresIt() {
        // A bare Intent with no extras opens the policy with an agree button that stores the flag
        // and answers RESULT_OK.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                new Intent()).setup().get();
        policy.findViewById(R.id.eula_agree).performClick();
        assertTrue(ui(policy).getBoolean("intro_privacy_policy", false));
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
    }
}
