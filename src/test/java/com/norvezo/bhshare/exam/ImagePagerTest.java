/*
 * Opens ImagePagerActivity with an array of image URLs and a start index. It checks that the pager
 * starts on that index and that the counter text follows page changes.
 */
package com.norvezo.bhshare.exam;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.image.ImagePagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerTest {

    /** ReplyActivity.imageBrower's extras: the pictures from the given one, and paging moves the counter. */
    @Test
    public void showsUrlsFromIndex() {
        Intent intent = new Intent(TestSteps.app(), ImagePagerActivity.class)
                .putExtra("image_urls", new String[]{"http://server.example/files/a.png", "http://server.example/files/b.png"})
                .putExtra("image_index", 1);
        ImagePagerActivity a = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        ViewPager pager = a.findViewById(R.id.image_pager);
        TextView counter = a.findViewById(R.id.image_pager_indicator);
        // Index 1 of two images shows as 2/2, because the counter is one-based over the array
        // length. Moving to page 0 turns the counter to 1/2.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", counter.getText().toString());
        pager.setCurrentItem(0);
        assertEquals("1/2", counter.getText().toString());
    }
}
