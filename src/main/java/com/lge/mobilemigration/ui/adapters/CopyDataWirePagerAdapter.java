/*
 * Supplies the two pages of a wired-transfer guide shown in a ViewPager. For each position,
 * instantiateItem inflates the same guide layout and builds its help text as a spannable string,
 * with a bullet on every non-empty line of the message. It then switches which illustration is
 * visible, and page 1 also starts two frame animations. The page view itself serves as the key
 * object, so destroyItem removes it and isViewFromObject compares by identity.
 */
package com.lge.mobilemigration.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.widget.CustomBulletSpan;

public class CopyDataWirePagerAdapter extends PagerAdapter {

    /**
     * Fixed page count: instantiateItem treats position 1 specially and handles every other
     * position as the first page.
     */
    private static final short PAGE_COUNT = 2;

    private Context mContext;

    public CopyDataWirePagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem returned and added, so removing it
        // undoes that add.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {

        return PAGE_COUNT;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;
        if (mContext != null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(R.layout.otg_guide_page, container, false);

            MMLog.d("position = " + position);

            TextView mHelpTextView = (TextView) v.findViewById(R.id.help_text_1);

            String itemName = "";

            // Only page 1 gets a bold heading line above the message.
            if (position != 0) {

                itemName = mContext.getString(R.string.desc_usb_transfer_main);
            }

            CharSequence message = mContext.getString(R.string.desc_usb_transfer_market);
            String messageText = (String) message;
            String[] sentence = messageText.split("\n");
            SpannableString ss = new SpannableString(itemName + "\n\n" + message);

            // Bullet offsets start after the heading and its two newline characters; e.g. a
            // 10-character heading puts the message at offset 12.
            int currentLength = itemName.length() + 2;

            // Page 0 drops the heading entirely, so the text is only the message and offsets
            // restart at 0.
            if (position == 0) {

                ss = new SpannableString(message);
                currentLength = 0;

            }

            // On page 0 itemName is empty, so this bold span covers zero characters; on page 1 it
            // bolds exactly the heading.
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, itemName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // Each line of the message gets its own bullet span. The offset advances by the line
            // length plus one for the newline removed by split, so for message "ab\ncd" on page 0
            // the spans are [0,2) and [3,5). Empty lines get no bullet but still advance the
            // offset by one.
            for (int i = 0; i < sentence.length; i++) {

                if (sentence[i].length() > 0) {
                    ss.setSpan(new CustomBulletSpan(5, 64), currentLength, currentLength + sentence[i].length(),
                            0);
                }

                currentLength += sentence[i].length() + 1;

            }

            mHelpTextView.setText(ss);

            // Page 1 shows the connector illustration and starts both phone animations; the two
            // ImageViews must hold AnimationDrawable drawables or these casts throw
            // ClassCastException.
            if (position == 1) {

                v.findViewById(R.id.otg_ctoc_guide_image).setVisibility(View.GONE);

                v.findViewById(R.id.otg_connector_image_group).setVisibility(View.VISIBLE);

                v.findViewById(R.id.otg_connector_image).setVisibility(View.VISIBLE);

                ImageView oldImageView = (ImageView) v.findViewById(R.id.old_phone_image);
                ImageView newImageView = (ImageView) v.findViewById(R.id.new_phone_image);
                AnimationDrawable oldFrameAnimation = (AnimationDrawable) oldImageView.getDrawable();
                AnimationDrawable newFrameAnimation = (AnimationDrawable) newImageView.getDrawable();

                oldFrameAnimation.start();
                newFrameAnimation.start();

            } else {

                // Page 0 shows the static guide image and hides the connector group and connector
                // image.
                v.findViewById(R.id.otg_ctoc_guide_image).setVisibility(View.VISIBLE);

                v.findViewById(R.id.otg_connector_image_group).setVisibility(View.GONE);

                v.findViewById(R.id.otg_connector_image).setVisibility(View.GONE);

            }

        }

        container.addView(v);
        return v;

    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // instantiateItem returns the page view itself as the key, so a plain identity comparison
        // matches them.
        return v == (View) o;
    }

}
