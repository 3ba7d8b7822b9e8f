/*
 * Shows a four-column grid of the videos or photos whose MediaStore relative path contains the
 * app's configured folder, and lets the user open one in a system viewer or pick several for
 * deletion. onCreate reads the IS_VIDEO extra, binds the adapter to the shared mediaFileBeanList,
 * then starts an RxJava task that queries MediaStore on the io scheduler and appends the results
 * to that list on the main thread. The edit button switches the adapter's choose mode and shows or
 * hides the delete and select-all buttons, while selecting and deleting are done by the adapter.
 * onDestroy disposes the query task.
 */
package com.velnorel.drone.media_file_list_activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.drone.Constants;
import com.velnorel.drone.R;
import com.velnorel.drone.media_file_list_activity.recycleview.MediaFileBean;
import com.velnorel.drone.media_file_list_activity.recycleview.MediaFileListAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class MediaUriListActivity extends AppCompatActivity implements View.OnClickListener {

    /** 传入该参数为 true，则显示视频列表，否则显示照片列表 */
    public static final String IS_VIDEO = "is_video";

    /**
     * Set from the intent before the query is subscribed, because the background subscribe reads
     * it to pick the collection and to set each bean's photo flag.
     */
    private boolean isVideo = false;
    private TextView mBtnBack;
    private TextView mBtnDelete;
    private TextView mBtnSelectAll;
    private TextView mBtnEdit;
    private RecyclerView mFileListView;
    private TextView mMediaTitle;
    private MediaFileListAdapter mediaFileListAdapter;
    /**
     * Kept so onDestroy can dispose the query and stop results reaching the list after the
     * activity is gone.
     */
    private Disposable discoverFileTask;
    /** 用于保存媒体文件列表，这个列表里的数据由子线程通过 RxJava 分发到主线程显示到 View 上 */
    private final List<MediaFileBean> mediaFileBeanList = new ArrayList<>();

    /**
     * Changed only by the select-all button, so each press does the opposite of the previous
     * press.
     */
    private boolean alreadyChooseAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_media_file);

        initView();
        // A missing extra gives false, so the photo list is shown with whatever title the layout
        // already holds.
        isVideo = getIntent().getBooleanExtra(IS_VIDEO, false);

        if (isVideo)
            mMediaTitle.setText(R.string.activity_media_video_list);

        mFileListView.setLayoutManager(new GridLayoutManager(this, 4));

        // The adapter gets this same list instance, so results must be added to it in place;
        // replacing the field's list would leave the adapter showing the old one.
        mediaFileListAdapter = new MediaFileListAdapter(this, mediaFileBeanList);
        mFileListView.setAdapter(mediaFileListAdapter);

        // 播放录制好的视频/图片
        mediaFileListAdapter.setItemClickListener(new MediaFileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, List<MediaFileBean> mediaFileBeanList, int position) {
                if (mediaFileBeanList.get(position).getFileName().toLowerCase().endsWith("mp4")) {
                    playMedia(mediaFileBeanList, position, "video/*");
                } else {
                    playMedia(mediaFileBeanList, position, "image/*");
                }
            }
        });

        // 查询媒体文件列表
        discoverFileTask = Observable
                .create(new ObservableOnSubscribe<List<MediaFileBean>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<MediaFileBean>> emitter) throws Exception {

                        // The two lists are filled in the same loop step, so index i of uriList
                        // and index i of nameList always describe the same row.
                        List<Uri> uriList = new ArrayList<>();
                        List<String> nameList = new ArrayList<>();

                        if (isVideo) {
                            // 查询 media store 数据源，需使用 getContentResolver 得到 ContentResolver 对象。
                            // 根据 Uri 进行查询，返回值是一个 Cursor 类型对象，它指向了查询结果返回的同一行数据。
                            ContentResolver resolver = getContentResolver();
                            Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME};
                            // The placeholder is bound from selectionArgs, and wrapping the path
                            // in % matches any relative path that contains it, including
                            // subfolders.
                            String selection = MediaStore.Video.VideoColumns.RELATIVE_PATH + " like? ";
                            String[] selectionArgs = new String[]{"%" + Constants.getVideoRelativePath() + "%"};
                            // Higher _ID values come first, so the grid starts with the rows
                            // MediaStore added last.
                            String sortOrder = MediaStore.Video.Media._ID + " DESC";

                            Cursor cursor = resolver.query(collection, projection, selection, selectionArgs, sortOrder);

                            // A null cursor or an empty result skips the loop, since moveToFirst
                            // returns false when there are no rows.
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    // Column 0 is _ID because it is listed first in the
                                    // projection.
                                    long mediaId = cursor.getLong(0);
                                    // Builds a content URI of the form collection/id, which is
                                    // what the viewer intent later opens.
                                    Uri mediaUri = ContentUris.withAppendedId(collection, mediaId);
                                    String mediaName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                                    uriList.add(mediaUri);
                                    nameList.add(mediaName);
                                } while (cursor.moveToNext());
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        } else {
                            // 查询 media store 数据源，需使用 getContentResolver 得到 ContentResolver 对象。
                            // 根据 Uri 进行查询，返回值是一个 Cursor 类型对象，它指向了查询结果返回的同一行数据。
                            ContentResolver resolver = getContentResolver();
                            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
                            // Uses the MediaColumns constant for the relative path, the same
                            // column name the video branch reads through VideoColumns.
                            String selection = MediaStore.MediaColumns.RELATIVE_PATH + " like? ";
                            String[] selectionArgs = new String[]{"%" + Constants.getPhotoRelativePath() + "%"};
                            String sortOrder = MediaStore.Images.Media._ID + " DESC";

                            Cursor cursor = resolver.query(collection, projection, selection, selectionArgs, sortOrder);

                            // Mirrors the video branch row by row, differing only in the
                            // collection, projection constants and the photo path.
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    long mediaId = cursor.getLong(0);
                                    Uri mediaUri = ContentUris.withAppendedId(collection, mediaId);
                                    String mediaName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                                    uriList.add(mediaUri);
                                    nameList.add(mediaName);
                                } while (cursor.moveToNext());
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        // With no matches the stream completes without onNext, so the success
                        // consumer never runs and the grid stays empty.
                        if (uriList.size() == 0) {
                            emitter.onComplete();
                            return;
                        }

                        List<MediaFileBean> list = new ArrayList<>();
                        for (int i = 0; i < uriList.size(); i++) {
                            MediaFileBean bean = new MediaFileBean();
                            bean.setFileName(nameList.get(i));
                            bean.setFileUri(uriList.get(i));
                            // The photo flag follows the query mode, not the file name, so every
                            // bean in one run gets the same value.
                            bean.setPhoto(!isVideo);
                            list.add(bean);
                        }

                        // Exactly one list is emitted per run, so the consumer appends once.
                        emitter.onNext(list);
                        emitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MediaFileBean>>() {
                    @Override
                    public void accept(List<MediaFileBean> mediaFileBeans) throws Exception {
                        // Runs on the main thread because of observeOn, so the list and the
                        // adapter are only touched there; addAll appends, so a second run would
                        // add duplicates.
                        mediaFileBeanList.addAll(mediaFileBeans);
                        mediaFileListAdapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    // Supplying an error consumer keeps a query exception from going to
                    // RxJavaPlugins' default handler, which would crash the app.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed query leaves the list empty.
                        throwable.printStackTrace();
                    }
                });
    }

    // 使用 ACTION_VIEW 调用系统应用打开选中的媒体文件
    private void playMedia(List<MediaFileBean> mediaFileBeanList, int position, String type /*视频/图像*/) {
        // The system picks an app that can show the given type.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = mediaFileBeanList.get(position).getFileUri();
        // Starts the viewer in a new task and clears any activities already in that task.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Lets the receiving app read the content URI even without its own storage permission.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewIntent.setDataAndType(fileUri, type);
        startActivity(viewIntent);
    }

    /**
     * discoverFileTask is assigned in onCreate, and disposing it before super stops any pending
     * callback from touching the adapter after destruction.
     */
    @Override
    protected void onDestroy() {
        // 停止后台任务
        discoverFileTask.dispose();

        super.onDestroy();
    }

    /**
     * Needs setContentView to have run first, otherwise findViewById returns null and the listener
     * calls fail.
     */
    private void initView() {
        mBtnBack = findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        mBtnDelete = findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(this);
        mBtnSelectAll = findViewById(R.id.btn_select_all);
        mBtnSelectAll.setOnClickListener(this);
        mBtnEdit = findViewById(R.id.btn_edit);
        mBtnEdit.setOnClickListener(this);
        mFileListView = findViewById(R.id.file_list_view);
        mMediaTitle = findViewById(R.id.media_title);
    }

    @Override
    public void onClick(View v) {
        // Each case acts on one of the four buttons registered in initView; other views never
        // reach here.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_delete:
                // Nothing is deleted until the user confirms; the negative button does nothing
                // beyond dismissing the dialog.
                new AlertDialog.Builder(MediaUriListActivity.this)
                        .setMessage(getString(R.string.make_sure_delete))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mediaFileListAdapter.deleteChooseFile();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;
            case R.id.btn_edit:
                // The delete button's visibility doubles as the edit-mode flag; INVISIBLE hides
                // the buttons but keeps their layout space, so the toolbar does not shift.
                if (mBtnDelete.getVisibility() == View.VISIBLE) {
                    mediaFileListAdapter.setChooseMode(false);
                    mBtnDelete.setVisibility(View.INVISIBLE);
                    mBtnSelectAll.setVisibility(View.INVISIBLE);
                } else {
                    mediaFileListAdapter.setChooseMode(true);
                    mBtnDelete.setVisibility(View.VISIBLE);
                    mBtnSelectAll.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_select_all:
                // chooseNone and chooseAll act on the adapter's selection, and the flag records
                // which one ran last.
                if (alreadyChooseAll) {
                    mediaFileListAdapter.chooseNone();
                    alreadyChooseAll = false;
                } else {
                    mediaFileListAdapter.chooseAll();
                    alreadyChooseAll = true;
                }
                break;
        }
    }
}
