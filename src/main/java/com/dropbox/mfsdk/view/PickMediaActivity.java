/*
 * Shows a full-screen picker that loads DownloadTask items through the framework LoaderManager and
 * MediaLoader and shows them in a four-column grid. A progress dialog stays up until the load
 * finishes. Each item's paused flag marks it as selected, with at most one selected at a time, and
 * the confirm button is visible only while an item is selected. Confirming returns the selected
 * URI as the result data with RESULT_OK.
 */
package com.dropbox.mfsdk.view;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.model.DownloadTask;
import app.permission.AndroidUtils;
import app.permission.Logger;
import media.MediaLoader;

public class PickMediaActivity extends AppCompatActivity  implements  LoaderManager.LoaderCallbacks<List<DownloadTask>> {
    private MediaAdapter mediaAdapter;
    private Button confirmButton;
    private Uri selectedUri;
    private ProgressDialog progressDialog;

    /**
     * Stays null until the loader delivers, so selection callbacks must come only after items are
     * shown.
     */
    private List<DownloadTask> mediaItems;


    private MediaAdapter.OnMediaSelectListener selectionListener = new MediaAdapter.OnMediaSelectListener() {
        @Override
        public void onSelected(int chosenPosition, int beforePosition,Uri uri) {
            // Tapping the selected item deselects it. Tapping another item selects it and clears
            // the old one; for example, with item 3 selected, tapping item 5 sets 5 as selected
            // and clears 3.
            if(mediaItems.get(chosenPosition).isPaused()){
                mediaItems.get(chosenPosition).setPaused(false);
                selectedUri = null;
            }else {
                mediaItems.get(chosenPosition).setPaused(true);
                selectedUri = uri;
                updateSelection(chosenPosition,beforePosition);
            }
            Logger.info("PickMedia","chosen:"+selectedUri);
            if (selectedUri == null){
                confirmButton.setVisibility(View.GONE);
            }else {
                confirmButton.setVisibility(View.VISIBLE);
            }
        }
    };


    @Override
    public MediaLoader onCreateLoader(int id, Bundle args) {
        Logger.warn("PickMediaActivity","onLoaderReset");
        MediaLoader imagesFolderLoader = new MediaLoader(this);
        return imagesFolderLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<DownloadTask>> loader, List<DownloadTask> imagesFolderList) {
        Logger.info("PickMediaActivity","deliverResult  size : "+(imagesFolderList==null?0:imagesFolderList.size()));
        // The list is stored right away, but the adapter is updated and the progress dialog
        // dismissed on the UI thread.
        mediaItems = imagesFolderList;
        runOnUiThread(() -> {
            mediaAdapter.setItems(imagesFolderList);
            mediaAdapter.notifyDataSetChanged();
            if(progressDialog!=null&&progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Logger.warn("PickMediaActivity","onLoaderReset");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 9002 returning OK confirms the current selection just as the
        // confirm button does.
        if(requestCode == 9002&&resultCode==RESULT_OK){
            Logger.info("PickMedia","chosen:"+selectedUri);
            confirmSelection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(this.getResources().getIdentifier("activity_pick_media", "layout", this.getPackageName()));
        progressDialog = new ProgressDialog(this);
        // The dialog stays up until onLoadFinished dismisses it.
        progressDialog.show();
        // Loader id 1 with no arguments; the framework calls onCreateLoader and later
        // onLoadFinished on this activity.
        getLoaderManager().initLoader(1,null,this);
        initViews();
    }

    private void confirmSelection() {
        // With nothing selected, a toast is shown and the picker stays open.
        if (selectedUri != null) {
            Intent resultIntent = new Intent();
            resultIntent.setData(selectedUri);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            // 提示用户请选择一个媒体文件
            Toast.makeText(this, AndroidUtils.getStringResourceByName(this,
                "mf_media_pick_alert"),Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews(){
        // 返回按钮
        findViewById(this.getResources().getIdentifier("back", "id", this.getPackageName())).setOnClickListener(v -> finish());

        // 确定按钮
        confirmButton = (Button) findViewById(this.getResources().getIdentifier("btn_confirm", "id", this.getPackageName()));
        confirmButton.setOnClickListener(v -> confirmSelection());

        // 初始化RecyclerView
        RecyclerView recyclerView = (RecyclerView)findViewById(this.getResources().getIdentifier("mf_recycler", "id", this.getPackageName()));
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4)); // 4列

        // 获取屏幕宽度计算Item宽度
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Each cell is a quarter of the screen width; a 1080 px wide screen gives 270 px cells.
        int width = displayMetrics.widthPixels / 4;
        mediaAdapter = new MediaAdapter(this, width, selectionListener);
        recyclerView.setAdapter(mediaAdapter);
    }

    private void updateSelection(int chosenPosition,int beforePosition) {
        // A beforePosition of -1 means nothing was selected. Re-selecting the same position leaves
        // it selected.
        if(beforePosition!=-1&&chosenPosition!=beforePosition){
            mediaItems.get(beforePosition).setPaused(false);
            mediaAdapter.notifyItemChanged(beforePosition);
        }
    }

}
