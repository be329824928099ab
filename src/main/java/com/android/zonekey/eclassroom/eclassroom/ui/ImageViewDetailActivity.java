/*
 * Shows one bitmap, looked up in the app's image cache under the stored login name, and makes it
 * zoomable with PhotoViewAttacher. The attacher is cleaned up in onDestroy.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewDetailActivity extends BaseActivity {
    private ImageView imageView;
    private PhotoViewAttacher attacher;
    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view_detail);
        app = (App) getApplication();

        imageView = (ImageView) findViewById(R.id.imageview);
        Bitmap bitmap = app.imageCache.get(app.getDataCache().getString("loginname",null));
        imageView.setImageBitmap(bitmap);
        attacher = new PhotoViewAttacher(imageView);

    }

    @Override
    protected void onDestroy() {
        // Cleaned up before super.onDestroy, while the activity and its ImageView still exist.
        attacher.cleanup();
        super.onDestroy();
    }
}
