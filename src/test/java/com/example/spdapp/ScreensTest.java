/*
 * Opens each screen without logging in, checking that it builds and shows an expected widget or
 * text: the main screen's pages, the remote dialog, the partition list, the TTS task list and one
 * task's details. Each later activity is built from the intent the one before it started, so the
 * steps must run in this order.
 */
package com.example.spdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    @Test
    public void everyScreenOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.button_partlist));
        assertEquals(4, musicFragment(main).spinPlayMode.getCount());
        ((ViewPager) main.findViewById(R.id.fragment_vp)).setCurrentItem(2);
        pause(50);
        assertNotNull(main.findViewById(R.id.button_stoptask));

        click(main, R.id.button_remote);
        Dialog remote = ShadowDialog.getLatestDialog();
        assertEquals("20", ((TextView) remote.findViewById(R.id.button20)).getText().toString());

        click(main, R.id.button_partlist);
        // The partition screen is built from the intent the button click started, so its title
        // shows it was the activity opened.
        PartListActivity parts = Robolectric.buildActivity(PartListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("分区器控制", ((TextView) parts.findViewById(R.id.txv_title)).getText().toString());

        click(main, R.id.button_ttsDelete);
        TTSActivity tts = Robolectric.buildActivity(TTSActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(8, rows(tts, R.id.listView_TTS).size());
        tapRow(tts, R.id.listView_TTS, 0);
        TTsInfoActivity info = Robolectric.buildActivity(TTsInfoActivity.class, shadowOf(tts).getNextStartedActivity()).setup().get();
        assertEquals("TTS定时任务信息", ((TextView) info.findViewById(R.id.txv_title)).getText().toString());
    }
}
