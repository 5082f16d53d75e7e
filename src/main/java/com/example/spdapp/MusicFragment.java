/*
 * Shows one server folder at a time and sends the file requests made on it. openDir stores the
 * path in the shared GlobalConfigData.sCurrentDirPath and asks for that folder's list on a worker
 * thread. The reply arrives through the static wMusicListHandler, and its message 1 copies
 * GlobalConfigData.MusicInfoArrayListClone into the list behind the adapter. Each button reads the
 * edit field and the first checked row on the main thread, sends its request from a new thread
 * and, for changes, asks for the list again. Uploads and downloads keep their progress in
 * GlobalConfigData statics, and handler messages 3, 4 and 5 move them along.
 */
package com.example.spdapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Music page: the server's folders and songs. A tap opens a folder or checks a song, a long tap
 * checks any row; the checked songs and the play mode feed DeviceFragment's file play. Paths on the
 * server are the folder names joined by '/', "" being the root.
 */
public class MusicFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bytes per upload packet. The last block carries the remainder, so a 2500-byte file goes as
     * 1024, 1024 and 452 bytes.
     */
    private static final int UPLOAD_BLOCK_SIZE = 1024;

    /**
     * what 1: the list arrived; 3: the server accepts an upload; 4: the next download block is due;
     * 5: the download finished.
     */
    public static Handler wMusicListHandler;

    /** Play modes; DeviceFragment sends the position plus one. */
    public Spinner spinPlayMode;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the Toast and the
     * adapter built there get a non-null context.
     */
    protected Activity mActivity;

    private View MusicView;
    private TextView txvPath;
    private EditText editMusic;
    private MusicInfoAdapter adapterMusic;
    /**
     * The adapter is built over this very list object, so showInfo refills it in place; assigning
     * a new list would leave the adapter showing the old rows.
     */
    private List<MusicInfo> musicList = new ArrayList<MusicInfo>();
    /**
     * One Toast is reused, so each new tip replaces the text of the previous one instead of
     * queueing another Toast.
     */
    Toast tipInfo;

    /**
     * Stores the two strings in the fragment's arguments bundle; no code here reads them back.
     */
    public static MusicFragment newInstance(String param1, String param2) {
        MusicFragment fragment = new MusicFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the view, wires the list taps and the six buttons to onClick, and installs the
     * handler that the network side posts to. It ends by showing whatever list is already cached.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MusicView = inflater.inflate(R.layout.fragment_music, container, false);
        spinPlayMode = (Spinner) MusicView.findViewById(R.id.spinnerPlayMode);
        txvPath = (TextView) MusicView.findViewById(R.id.txv_musicpath);
        editMusic = (EditText) MusicView.findViewById(R.id.editTextMusic);
        MusicView.findViewById(R.id.button_musicup).setOnClickListener(this);
        MusicView.findViewById(R.id.button_upload).setOnClickListener(this);
        MusicView.findViewById(R.id.button_download).setOnClickListener(this);
        MusicView.findViewById(R.id.button_newdir).setOnClickListener(this);
        MusicView.findViewById(R.id.button_rename).setOnClickListener(this);
        MusicView.findViewById(R.id.button_deletemusic).setOnClickListener(this);
        // Created here, after mActivity is known, so showTip can use it from any later click or
        // handler message.
        tipInfo = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);

        ListView listView = (ListView) MusicView.findViewById(R.id.lxv_music);
        adapterMusic = new MusicInfoAdapter(mActivity, R.layout.music_item, musicList);
        listView.setAdapter(adapterMusic);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MusicInfo item = musicList.get(position);
                // Rows with bCurrentType set are songs, and a tap only toggles their check. Any
                // other row is a folder, and a tap opens it one level deeper.
                if (item.bCurrentType) {
                    item.isCheck = !item.isCheck;
                    adapterMusic.notifyDataSetChanged();
                } else {
                    openDir(childPath(item.sDirName));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long tap toggles the check on folders as well as songs. Rename and delete act
                // on the first checked row, so this is how a folder gets picked for them.
                musicList.get(position).isCheck = !musicList.get(position).isCheck;
                adapterMusic.notifyDataSetChanged();
                return true;
            }
        });

        // Created on the main thread, so it runs on the main looper and its messages may touch
        // views. It is static, so each new onCreateView replaces the one that was there before.
        wMusicListHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        showInfo();
                        break;
                    case 3:
                        uploadFile();
                        break;
                    case 4:
                        // The next block request is sent from a fresh thread so that it stays off
                        // the main thread, which the handler runs on.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                GlobalNetworkManage.SendData.requestDownloadMusicData();
                            }
                        }).start();
                        break;
                    // By now sDownloadFilePath holds the local path chosen in the download click,
                    // so the tip names the saved file.
                    case 5:
                        showTip("下载完成：" + GlobalConfigData.sDownloadFilePath);
                        break;
                }
            }
        };
        // Shows the cached list at once; the list requested by openDir replaces it later through
        // message 1.
        showInfo();
        return MusicView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    public void showInfo() {
        // Copies the cached server list rather than sharing it. A refresh therefore swaps all
        // rows, and any check stays only if it is set on the cached items themselves.
        musicList.clear();
        musicList.addAll(GlobalConfigData.MusicInfoArrayListClone);
        adapterMusic.notifyDataSetChanged();
        // The root is stored as "" and shown as "/"; the folder "a/b" is shown as "/a/b".
        txvPath.setText("/" + GlobalConfigData.sCurrentDirPath);
    }

    /**
     * The nMusicID of every checked song in the folder shown.
     */
    public ArrayList<Integer> getSelectMusicT() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (MusicInfo item : musicList) {
            if (item.bCurrentType && item.isCheck) {
                list.add(item.nMusicID);
            }
        }
        return list;
    }

    /**
     * Joins a name onto the folder shown: at the root "x" stays "x", and in "a/b" it becomes
     * "a/b/x". The server never sees a leading slash.
     */
    private String childPath(String name) {
        return GlobalConfigData.sCurrentDirPath.isEmpty() ? name : GlobalConfigData.sCurrentDirPath + "/" + name;
    }

    /**
     * Returns the first checked row in list order, folder or song, or null when none is checked.
     * Download, rename and delete act only on this row.
     */
    private MusicInfo getCheckedItem() {
        for (MusicInfo item : musicList) {
            if (item.isCheck) {
                return item;
            }
        }
        return null;
    }

    private void showTip(String text) {
        tipInfo.setText(text);
        tipInfo.show();
    }

    /**
     * The path changes at once on the calling thread, but the rows and the path label change only
     * when the list reply posts message 1.
     */
    public void openDir(String path) {
        GlobalConfigData.sCurrentDirPath = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestList();
            }
        }).start();
    }

    /** Runs on a worker thread: asks for the list of the folder shown. */
    private void requestList() {
        // The root has its own request, and any other folder is asked for by its full path. This
        // reads the shared path at run time, so a later openDir may already have changed it.
        if (GlobalConfigData.sCurrentDirPath.isEmpty()) {
            GlobalNetworkManage.SendData.requestRootMusicInfo();
        } else {
            GlobalNetworkManage.SendData.requestMusicInfo(GlobalConfigData.sCurrentDirPath);
        }
    }

    /**
     * Every branch that sends a request does it on a new thread, and the branches that change the
     * folder ask for the list again afterwards.
     */
    @Override
    public void onClick(View view) {
        // Read once on the main thread and kept as finals, so each worker thread sees the values
        // from the moment of the click.
        final String text = editMusic.getText().toString().trim();
        final MusicInfo item = getCheckedItem();
        switch (view.getId()) {
            case R.id.button_musicup: {
                String path = GlobalConfigData.sCurrentDirPath;
                if (!path.isEmpty()) {
                    // Goes up one level: "a/b" gives "a", and "a" gives "" (the root). At the root
                    // the button does nothing.
                    openDir(path.lastIndexOf('/') < 0 ? "" : path.substring(0, path.lastIndexOf('/')));
                }
            }
            break;
            case R.id.button_upload: {
                final File file = new File(text);
                // isFile is false for an empty path, a folder or a missing file, so each of these
                // only shows the tip.
                if (!file.isFile()) {
                    showTip("请输入要上传的文件路径！");
                    return;
                }
                // These statics carry the upload to uploadFile. That method runs only after the
                // server's accept arrives as message 3, reads the same path and length, and uses
                // the length to count the blocks.
                GlobalConfigData.sUploadFilePath = file.getPath();
                GlobalConfigData.nUploadFileLenth = (int) file.length();
                GlobalConfigData.nUploadFileCountIndex = 0;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The server-side name is the local file name placed in the folder shown.
                        GlobalNetworkManage.SendData.requestUploadMusic(childPath(file.getName()), GlobalConfigData.nUploadFileLenth);
                    }
                }).start();
            }
            break;
            case R.id.button_download: {
                // Only the first checked row counts, so the tip also shows when that row is a
                // folder even if songs further down are checked.
                if (item == null || !item.bCurrentType) {
                    showTip("请选择要下载的歌曲！");
                    return;
                }
                GlobalConfigData.sDownloadFileName = item.sMusicName;
                // The local copy goes into the app's private files directory under the song's
                // name, so a second download of the same name writes to the same path.
                GlobalConfigData.sDownloadFilePath = new File(mActivity.getFilesDir(), item.sMusicName).getPath();
                // Set before the request goes out, so the reply handling can tell that a download
                // is under way.
                GlobalConfigData.nDownloadFlag = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        GlobalNetworkManage.SendData.requestDownloadMusic(childPath(item.sMusicName));
                    }
                }).start();
            }
            break;
            case R.id.button_newdir: {
                if (text.isEmpty()) {
                    showTip("请输入文件夹名称！");
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        GlobalNetworkManage.SendData.requestNewDir(childPath(text));
                        // Runs on the same worker thread right after the request, so the new list
                        // is asked for only once the create request has been sent.
                        requestList();
                    }
                }).start();
            }
            break;
            case R.id.button_rename: {
                if (item == null) {
                    showTip("请选择要操作的歌曲或文件夹！");
                    return;
                }
                if (text.isEmpty()) {
                    showTip("请输入新名称！");
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A song is named by its folder and old name with type 1; a folder by its
                        // own full path and an empty song name with type 0. In both cases the new
                        // name is the text field.
                        if (item.bCurrentType) {
                            GlobalNetworkManage.SendData.requestEditName(text, GlobalConfigData.sCurrentDirPath, item.sMusicName, (byte) 1);
                        } else {
                            GlobalNetworkManage.SendData.requestEditName(text, childPath(item.sDirName), "", (byte) 0);
                        }
                        requestList();
                    }
                }).start();
            }
            break;
            case R.id.button_deletemusic: {
                if (item == null) {
                    showTip("请选择要操作的歌曲或文件夹！");
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The last argument is 1 for a song and 0 for a folder, and both are given
                        // as full paths.
                        if (item.bCurrentType) {
                            GlobalNetworkManage.SendData.requestDeleteSong(childPath(item.sMusicName), 1);
                        } else {
                            GlobalNetworkManage.SendData.requestDeleteSong(childPath(item.sDirName), 0);
                        }
                        requestList();
                    }
                }).start();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Sends the file in blocks; each block waits for the server's ack (DealDataFromServer sets
     * nUploadFileFlag), then a tip and a new list.
     */
    private void uploadFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tip = "上传成功";
                // Rounds up: length 2048 gives 2 blocks, 2049 gives 3, and 0 gives 0. An empty
                // file therefore sends no block and still reports success.
                int total = (GlobalConfigData.nUploadFileLenth + UPLOAD_BLOCK_SIZE - 1) / UPLOAD_BLOCK_SIZE;
                // The stream is opened in try-with-resources, so it is closed on success, on break
                // and on any exception.
                try (DataInputStream in = new DataInputStream(new FileInputStream(GlobalConfigData.sUploadFilePath))) {
                    for (int index = 0; index < total; index++) {
                        // Every block is full except the last: for 2500 bytes, index 2 gives 2500
                        // - 2048 = 452.
                        int size = Math.min(UPLOAD_BLOCK_SIZE, GlobalConfigData.nUploadFileLenth - index * UPLOAD_BLOCK_SIZE);
                        byte[] block = new byte[size];
                        // readFully throws EOFException, an IOException, if the file has become
                        // shorter than the recorded length, and that ends in the failure tip.
                        in.readFully(block);
                        // Cleared before each send so that an ack left over from the previous
                        // block cannot count for this one.
                        GlobalConfigData.nUploadFileFlag = false;
                        GlobalNetworkManage.SendData.requestUploadMusicData(total, index, size, block);
                        // Polls every 10 ms for up to 3 seconds. If no ack comes, the loop stops
                        // and the remaining blocks are never sent.
                        long deadline = System.currentTimeMillis() + 3000;
                        while (!GlobalConfigData.nUploadFileFlag && System.currentTimeMillis() < deadline) {
                            Thread.sleep(10);
                        }
                        if (!GlobalConfigData.nUploadFileFlag) {
                            tip = "上传失败，服务器无应答";
                            break;
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // Both the read failure and an interrupt of the sleep give the same failure
                    // tip.
                    e.printStackTrace();
                    tip = "上传失败";
                }
                final String result = tip;
                // The Toast must be touched on the main thread, so the tip is posted through the
                // handler, which runs there.
                wMusicListHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTip(result);
                    }
                });
                // Runs after the tip is posted, on this worker thread, whether the upload
                // succeeded or not, so the list shows the folder's state afterwards.
                requestList();
            }
        }).start();
    }
}
