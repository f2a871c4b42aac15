/*
 * Tests MainActivity's routing. launch() builds it as the launcher starts it, and each test reads
 * what it started from the ShadowActivity queue, or checks isFinishing after an onNewIntent. Each
 * getNextStartedActivity call removes the oldest unread intent, so the reads must come in the
 * order the clicks were made.
 */
package com.lge.mobilemigration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lge.mobilemigration.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * Returns the target class of the oldest unread started intent and removes that intent from
     * the queue; a NullPointerException follows when nothing was started.
     */
    private static String nextStarted(ShadowActivity shadow) {
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        MainActivity activity = launch().get();
        ShadowActivity shadow = shadowOf(activity);
        // MainActivity keeps its live instance in the static sActivity, and setup must have set
        // it.
        assertEquals(activity, MainActivity.sActivity);

        activity.findViewById(R.id.layout_btn_top).performClick();
        assertEquals(StorageListActivity.class.getName(), nextStarted(shadow));
        activity.findViewById(R.id.layout_btn_bottom).performClick();
        assertEquals(ManuallyCopyDataActivity.class.getName(), nextStarted(shadow));
        activity.findViewById(R.id.layout_btn_otg).performClick();
        assertEquals(BNRManuallyCopyDataWireActivity.class.getName(), nextStarted(shadow));
    }

    @Test
    public void exitIntentQuitsAndMigrationStays() {
        ActivityController<MainActivity> controller = launch();
        // newIntent delivers each intent to onNewIntent of the same running instance. The
        // MIGRATION action must leave it open, while EXIT with AppExit=true makes it finish.
        controller.newIntent(new Intent("com.lge.mobilemigration.action.MIGRATION"));
        assertFalse(controller.get().isFinishing());

        controller.newIntent(new Intent("com.lge.mobilemigration.action.EXIT").putExtra("AppExit", true));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void notificationIntentGoesOnToProgress() {
        // Even with an empty SERVICE_STATUS_JSON, FROM=NOTI makes setup go straight on to
        // ProgressViewActivity, and onBoot must be carried over into that intent.
        Intent noti = new Intent().putExtra("FROM", "NOTI").putExtra("onBoot", true)
                .putExtra("SERVICE_STATUS_JSON", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, noti).setup().get();
        Intent progress = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgressViewActivity.class.getName(), progress.getComponent().getClassName());
        assertTrue(progress.getBooleanExtra("onBoot", false));
    }
}
