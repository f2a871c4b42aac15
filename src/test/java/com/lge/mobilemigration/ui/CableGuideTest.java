/*
 * Drives the USB-cable guide from the home screen and checks what it renders. The agreement flags
 * are stored first so home goes past its agreement step, and the OTG button's click only records
 * an intent. The guide is then built from that intent, so whatever home put in it reaches the
 * guide. The checks run on page one, then again after moving to page two: title, page count, page
 * dots, bullet spans and images. dotRes reads which drawable resource each dot was made from.
 */
package com.lge.mobilemigration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.widget.CustomBulletSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home, USB cable button, a two-page guide with bullets and page dots. */
@RunWith(RobolectricTestRunner.class)
public class CableGuideTest {

    /**
     * Reads the resource id Robolectric recorded when the dot's drawable was created; child i must
     * be an ImageView holding a drawable made from a resource, or the cast or the lookup fails.
     */
    private static int dotRes(LinearLayout dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cableGuideShowsTwoBulletedPagesWithDots() {
        // The two flags in the "ui" preferences mark the agreements as given; commit writes them
        // synchronously, so MainActivity reads them during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putBoolean("intro_eula_page", true).putBoolean("kcc_policy_agreed", true).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.layout_btn_otg).performClick();
        // getNextStartedActivity hands over the intent the OTG click recorded, and the guide is
        // built from it so its extras arrive as the app set them.
        BNRManuallyCopyDataWireActivity guide = Robolectric.buildActivity(BNRManuallyCopyDataWireActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Idling the main looper runs the work the guide posted, such as filling the pager and its
        // dots, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Copy with a USB cable",
                ((TextView) guide.findViewById(R.id.actionbar_title)).getText().toString());
        ViewPager pager = guide.findViewById(R.id.viewPager);
        LinearLayout dots = guide.findViewById(R.id.page_index);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        // Page 0 is current, so dot 0 must show the on drawable and dot 1 the off one.
        assertEquals(R.drawable.ic_page_view_on, dotRes(dots, 0));
        assertEquals(R.drawable.ic_page_view_off, dotRes(dots, 1));

        // ViewPager creates one page on each side of the current one by default, so with two pages
        // both are attached and getChildAt(1) exists later.
        Spanned first = (Spanned) ((TextView) pager.getChildAt(0).findViewById(R.id.help_text_1)).getText();
        assertEquals(3, first.getSpans(0, first.length(), CustomBulletSpan.class).length);
        assertEquals(View.VISIBLE, pager.getChildAt(0).findViewById(R.id.otg_ctoc_guide_image).getVisibility());

        // Idling after the page change lets the page-change handling swap both dots before they
        // are read.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_page_view_off, dotRes(dots, 0));
        assertEquals(R.drawable.ic_page_view_on, dotRes(dots, 1));
        View second = pager.getChildAt(1);
        Spanned text = (Spanned) ((TextView) second.findViewById(R.id.help_text_1)).getText();
        assertTrue(text.toString().startsWith("Connect the two phones with a USB cable\n\n"));
        assertEquals(3, text.getSpans(0, text.length(), CustomBulletSpan.class).length);
        assertEquals(View.VISIBLE, second.findViewById(R.id.otg_connector_image_group).getVisibility());
        // The new-phone image on page two must already be running its AnimationDrawable once the
        // page is shown.
        assertTrue(((AnimationDrawable) ((ImageView) second.findViewById(R.id.new_phone_image)).getDrawable()).isRunning());
    }
}
