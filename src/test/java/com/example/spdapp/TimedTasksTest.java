/*
 * Checks timed tasks from the TTS screen and the time-task page. The first test adds a TTS task
 * with a start date and a play count, reads it back in its details screen, and deletes a row. The
 * second counts the requests the page's buttons send to the stub server. openTts clicks the main
 * screen's TTS button and builds TTSActivity from the intent that click started.
 */
package com.example.spdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimedTasksTest extends AppTestBase {

    private TTSActivity openTts(MainActivity main) {
        click(main, R.id.button_ttsDelete);
        return Robolectric.buildActivity(TTSActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void timedTaskIsAddedShownAndDeleted() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        tapRow(main, R.id.lxvdevice, 2);
        TTSActivity tts = openTts(main);
        ((EditText) tts.findViewById(R.id.editText_tts)).setText("下午三点开会");
        tts.findViewById(R.id.buttonSetStartDate).performClick();
        // In real-time mode the date button only gives a tip; timing mode has to be chosen first.
        assertEquals("实时播放不需要设置起止日期时间", latestToast());
        tts.findViewById(R.id.radioButtonTiming).performClick();
        tts.findViewById(R.id.buttonSetStartDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month 0 shows as 1月 in the start-date text,
        // which ends with a space.
        picker.updateDate(2027, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pause(50);
        ((Spinner) tts.findViewById(R.id.spinnernumber)).setSelection(2);
        pause(50);
        assertEquals("3", ((TextView) tts.findViewById(R.id.textViewPlayNumber)).getText().toString());
        String start = ((TextView) tts.findViewById(R.id.textViewStartDate)).getText().toString();
        assertEquals("2027年1月5日 ", start);
        tts.findViewById(R.id.button_addts).performClick();
        assertEquals("添加成功", latestToast());
        List<String> rows = rows(tts, R.id.listView_TTS);
        // The eight listed tasks plus the new one make nine. The new row starts with id 9, then
        // the start text.
        assertEquals(9, rows.size());
        assertTrue(rows.get(8), rows.get(8).startsWith("9 " + start));

        tapRow(tts, R.id.listView_TTS, 8);
        TTsInfoActivity info = Robolectric.buildActivity(TTsInfoActivity.class, shadowOf(tts).getNextStartedActivity()).setup().get();
        assertEquals("9", ((TextView) info.findViewById(R.id.textView_ttsID)).getText().toString());
        assertEquals("3", ((TextView) info.findViewById(R.id.textViewPlayNumber)).getText().toString());
        assertEquals(start, ((TextView) info.findViewById(R.id.textViewStartDate)).getText().toString());
        // The task's device list holds only the third device, which was tapped before the TTS
        // screen opened.
        assertEquals("[会议室 127.0.0.1]", rows(info, R.id.listView_TTSDevice).toString());

        ListView list = tts.findViewById(R.id.listView_TTS);
        View row = list.getAdapter().getView(0, null, list);
        // The delete button inside row 0's own view removes that task, leaving eight rows with
        // task 2 now first.
        row.findViewById(R.id.button_ttsDelete).performClick();
        rows = rows(tts, R.id.listView_TTS);
        assertEquals(8, rows.size());
        assertTrue(rows.get(0).startsWith("2 "));
    }

    @Test
    public void timeTaskPageSendsItsRequest() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        ((ViewPager) main.findViewById(R.id.fragment_vp)).setCurrentItem(2);
        pause(50);
        // The count is taken before the clicks so only new root-list requests are counted. Three
        // of the four buttons ask for that list. The time-task list is requested exactly once.
        int lists = server.logLines("0x32 music list of /:").size();
        click(main, R.id.button_addtask);
        click(main, R.id.button_deletetask);
        click(main, R.id.button_runtask);
        click(main, R.id.button_stoptask);
        assertTrue(waitFor(() -> server.logLines("0x32 music list of /:").size() == lists + 3, 3000));
        assertEquals(1, server.logLines("0x3A time-task list requested by admin").size());
    }
}
