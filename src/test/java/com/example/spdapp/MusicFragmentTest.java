/*
 * Exercises the music library tab against the stub server's music folder. It covers listing and
 * folder navigation, checking a song for file play, creating, renaming and deleting entries, and
 * moving bytes both ways by upload and download. Small helpers read the list rows, set the one
 * text field used for folder names, new names and upload paths, and fire the list's long-click
 * listener directly. Folder rows show a bare name and file rows show the name plus a duration, so
 * assertions match those strings. Changes are also checked on disk under musicDir.
 */
package com.example.spdapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest extends AppTestBase {

    private static List<String> music(MainActivity main) {
        return rows(main, R.id.lxv_music);
    }

    private static boolean musicShows(MainActivity main, String... rows) {
        // True only when the rows match in both count and order.
        return music(main).equals(java.util.Arrays.asList(rows));
    }

    private static void type(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.editTextMusic)).setText(text);
    }

    private static void longTap(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.lxv_music);
        // The listener is called with a null view and the row as both position and id, so the row
        // is selected without a real touch.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
    }

    @Test
    public void foldersOpenAndGoBackUp() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        // The root holds one folder and two wav files. The listed rows are the assertion message,
        // so a failure shows what was listed.
        assertTrue(music(main).toString(), musicShows(main, "校歌", "上课铃.wav 00:00:08", "下课铃.wav 00:00:06"));
        tapRow(main, R.id.lxv_music, 0);
        assertTrue(waitFor(() -> musicShows(main, "校歌.wav 00:00:12"), 3000));
        assertEquals("/校歌", ((TextView) main.findViewById(R.id.txv_musicpath)).getText().toString());
        // Going up returns to the root, shown as /, and its three rows come back.
        click(main, R.id.button_musicup);
        assertTrue(waitFor(() -> music(main).size() == 3, 3000));
        assertEquals("/", ((TextView) main.findViewById(R.id.txv_musicpath)).getText().toString());
    }

    @Test
    public void songCheckedInAFolderReachesFilePlay() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        tapRow(main, R.id.lxv_music, 0);
        assertTrue(waitFor(() -> music(main).size() == 1, 3000));
        // The song checked inside the folder is played on the fourth device. That device's row
        // then names the song, and the server reports it showing on terminal 3.
        tapRow(main, R.id.lxv_music, 0);
        tapRow(main, R.id.lxvdevice, 3);
        click(main, R.id.button_play);
        assertTrue(waitFor(() -> rows(main, R.id.lxvdevice).get(3).contains("校歌.wav"), 3000));
        assertEquals("校歌.wav", server.showing(3));
    }

    @Test
    public void newFolderRenameAndDeleteChangeTheLibrary() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        type(main, "新歌");
        click(main, R.id.button_newdir);
        assertTrue(waitFor(() -> music(main).contains("新歌"), 3000));
        assertTrue(new File(musicDir, "新歌").isDirectory());

        // The folder is selected with a long tap, because a short tap on a folder row opens it.
        longTap(main, music(main).indexOf("新歌"));
        type(main, "老歌");
        click(main, R.id.button_rename);
        assertTrue(waitFor(() -> music(main).contains("老歌"), 3000));
        assertTrue(new File(musicDir, "老歌").isDirectory());
        assertFalse(new File(musicDir, "新歌").exists());

        tapRow(main, R.id.lxv_music, music(main).indexOf("上课铃.wav 00:00:08"));
        type(main, "早操.wav");
        click(main, R.id.button_rename);
        // The renamed file keeps its 8 s duration, so the same file was renamed rather than
        // replaced.
        assertTrue(waitFor(() -> music(main).contains("早操.wav 00:00:08"), 3000));
        assertTrue(new File(musicDir, "早操.wav").isFile());

        tapRow(main, R.id.lxv_music, music(main).indexOf("下课铃.wav 00:00:06"));
        click(main, R.id.button_deletemusic);
        // The root had four rows after the new folder was added; deleting one file leaves three.
        assertTrue(waitFor(() -> music(main).size() == 3, 3000));
        assertFalse(new File(musicDir, "下课铃.wav").exists());
    }

    @Test
    public void uploadAndDownloadKeepTheBytes() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        // 16000 * 3 bytes of 8-bit mono at 16000 Hz is exactly 3 seconds, which the list shows as
        // 00:00:03.
        byte[] pcm = new byte[16000 * 3];
        for (int i = 0; i < pcm.length; i++) {
            // Samples are centred on 128, the midpoint of unsigned 8-bit audio, and swing by up to
            // 100 either way.
            pcm[i] = (byte) (128 + 100 * Math.sin(i / 5.0));
        }
        // Builds a standard 44-byte WAV header: the RIFF size (36 plus the data length), a 16-byte
        // PCM format chunk (one channel, 16000 Hz sample and byte rates, block align 1, 8 bits a
        // sample), then the data chunk.
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(16000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(pcm.length).put(pcm);
        File phoneFile = temp.newFile("铃声.wav");
        Files.write(phoneFile.toPath(), wav.array());

        type(main, phoneFile.getPath());
        click(main, R.id.button_upload);
        assertToast("上传成功", 5000);
        assertTrue(waitFor(() -> music(main).contains("铃声.wav 00:00:03"), 3000));
        // The server's copy must equal the whole built file, header included.
        assertArrayEquals(wav.array(), Files.readAllBytes(new File(musicDir, "铃声.wav").toPath()));

        tapRow(main, R.id.lxv_music, music(main).indexOf("铃声.wav 00:00:03"));
        click(main, R.id.button_download);
        // The download lands in the app's files directory under the same name, and the toast
        // reports that full path.
        File downloaded = new File(main.getFilesDir(), "铃声.wav");
        assertToast("下载完成：" + downloaded.getPath(), 5000);
        assertArrayEquals(wav.array(), Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void tipsWithoutInputOrSelection() throws Exception {
        startServer();
        MainActivity main = loginToMain("admin", "admin123");
        // Each click without its input or selection stops at a tip. The long tap on row 0 selects
        // a folder, which cannot be downloaded and has no new name typed for renaming.
        click(main, R.id.button_upload);
        assertEquals("请输入要上传的文件路径！", latestToast());
        click(main, R.id.button_newdir);
        assertEquals("请输入文件夹名称！", latestToast());
        click(main, R.id.button_rename);
        assertEquals("请选择要操作的歌曲或文件夹！", latestToast());
        longTap(main, 0);
        click(main, R.id.button_download);
        assertEquals("请选择要下载的歌曲！", latestToast());
        click(main, R.id.button_rename);
        assertEquals("请输入新名称！", latestToast());
    }
}
