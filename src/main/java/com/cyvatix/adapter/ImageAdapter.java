/*
 * Supplies square thumbnail views for a Gallery from a list of Photo records. The cell size is
 * fixed in the constructor from screen density, and each thumbnail file is decoded at a
 * power-of-two sample size near that size, then stretched to it. Views handed back by the Gallery
 * are reused, and their bitmap is always reset, so a recycled cell never keeps an old image.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cyvatix.R;
import com.cyvatix.models.db.Photo;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.SystemUtils;
import com.cyvatix.views.SingleShotImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private static final String TAG = ImageAdapter.class.getSimpleName();

    private Context _context;
    private List<Photo> _photos;
    /**
     * The result of SystemUtils.getDipFromPx(80), or of getDipFromPx(100) when SystemUtils.getDPI
     * reports more than 160.
     */
    private int mImageSize;

    int mGalleryItemBackground;

    public ImageAdapter(Context context, List<Photo> photos) {
        _context = context;
        _photos = photos;
        mImageSize = SystemUtils.getDipFromPx(80);
        if (SystemUtils.getDPI(_context) > 160) {
            mImageSize = SystemUtils.getDipFromPx(100);
        }
        // Reads the first attribute of the Gallery1 styleable as the item background, falling back
        // to 0, and recycles the TypedArray as the API requires.
        TypedArray attributes = context.obtainStyledAttributes(R.styleable.Gallery1);
        mGalleryItemBackground = attributes.getResourceId(0, 0);
        attributes.recycle();
    }

    public void setPhotos(List<Photo> photos) {
        _photos = photos;
    }

    @Override
    public int getCount() {
        return _photos.size();
    }

    @Override
    public Object getItem(int position) {
        return position < _photos.size() ? _photos.get(position) : null;
    }

    /**
     * Uses the photo's creation time as the id.
     */
    @Override
    public long getItemId(int position) {
        return position < _photos.size() ? _photos.get(position).getCreatedAt() : 0;  // creation time instead of
        // position, 0 if out of range
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        long s = System.currentTimeMillis();
        ImageView imageView = null;
        // For a position past the list end no view is built and null is returned.
        if (position < _photos.size()) {
            if (convertView == null) {
                imageView = new SingleShotImageView(_context);
                imageView.setLayoutParams(new Gallery.LayoutParams(mImageSize, mImageSize));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundResource(mGalleryItemBackground);
            } else {
                imageView = (SingleShotImageView) convertView;
            }
            Photo photo = _photos.get(position);

            Log.d(TAG, "getView for photo: " + photo);

            // A missing file or a failed decode sets a null bitmap, which clears whatever a
            // recycled view last showed.
            if (photo.isPhotoExisted()) {
                final File file = new File(FileUtils.getThumbsPath(), photo.getPath());
                Bitmap bitmap = readAsBitmap(file);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageBitmap(null);
                }
            } else {
                imageView.setImageBitmap(null);
            }
        }
        Log.d(TAG, "ImageAdapter.getView(): position=" + position + " " + (System.currentTimeMillis() - s) + "ms");
        return imageView;
    }

    /**
     * Decodes in two passes. The first reads only the dimensions. The loop then doubles the scale
     * while both halved sides stay at least REQUIRED_SIZE. For a 1000x800 file with size 100:
     * 500x400 gives 2, 250x200 gives 4, 125x100 gives 8, and then 62 is below 100 so it stops. The
     * second pass samples at 8, giving about 125x100, and this is scaled to 100x100.
     */
    private Bitmap readAsBitmap(File file) {
        Bitmap bitmap = null;
        try {
            // Decode image size
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(boundsStream, null, option);
            } finally {
                boundsStream.close();
            }
            // The new size we want to scale to
            final int REQUIRED_SIZE = mImageSize;
            // Find the correct scale value. It should be the power of 2.
            int width_tmp = option.outWidth, height_tmp = option.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            // Decode with inSampleSize
            BitmapFactory.Options option2 = new BitmapFactory.Options();
            option2.inSampleSize = scale;
            FileInputStream decodeStream = new FileInputStream(file);
            try {
                bitmap = BitmapFactory.decodeStream(decodeStream, null, option2);
            } finally {
                decodeStream.close();
            }
            if (bitmap != null) {
                // Scaling both sides to the same size stretches non-square images, matching the
                // FIT_XY cells.
                bitmap = Bitmap.createScaledBitmap(bitmap, REQUIRED_SIZE, REQUIRED_SIZE, true);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Bitmap file not found, reading failed. ", e);
        } catch (IOException e) {
            Log.e(TAG, "Bitmap file could not be closed. ", e);
        }
        return bitmap;
    }
}
