/*
 * Shows a single photo using the gallery from DaysMemoPhotosActivity. initialize reads one local
 * path from the intent and closes the screen if there is no intent. loadMemoData fills the
 * inherited lists with that path and a blank Memo at position 0. initAdapter tags the adapter with
 * the recommend photo type.
 */
package com.cyvatix;

import android.content.Intent;
import android.os.Bundle;

import com.cyvatix.adapter.PhotoGalleryAdapter;
import com.cyvatix.models.db.Memo;

public class RecommendDetailPhotoActivity extends DaysMemoPhotosActivity {
    private String localPhotoPath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void initialize() {
        Intent intent = this.getIntent();
        if (intent != null) {
            localPhotoPath = intent
                    .getStringExtra("com.cyvatix.DaysMemoPhotosActivity.url");
        } else {
            finish();
        }
    }
    
    public boolean backToDetails() {
        finish();
        return true;
    }
    
    @Override
    protected void loadMemoData() {
        startPos = 0;
        mPhotoPathStrings.clear();
        mMemos.clear();
        // The path list and memo list are kept the same length, so index 0 of each pairs the photo
        // with its empty memo.
        mPhotoPathStrings.add(localPhotoPath);
        mMemos.add(new Memo());
    }

    @Override
    protected void initAdapter() {
        galleryAdapter.setPhotoType(PhotoGalleryAdapter.TYPE_PHOTO_RECOMMEND);
    }
}
