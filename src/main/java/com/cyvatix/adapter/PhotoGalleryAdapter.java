/*
 * Supplies a gallery with one zoomable image view per stored image path. getView decodes the
 * bitmap on the calling thread. photoType picks which LoadImage method decodes the path: the
 * raw-path method for TYPE_PHOTO_RECOMMEND and the default method otherwise. A new
 * GalleryImageView is built on every call, sized to the bitmap, or to the screen when decoding
 * gives null. Screen sizes come from static fields on DaysMemoPhotosActivity.
 */
package com.cyvatix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.cyvatix.DaysMemoPhotosActivity;
import com.cyvatix.utils.LoadImage;
import com.cyvatix.views.GalleryImageView;

import java.util.Vector;

public class PhotoGalleryAdapter extends BaseAdapter {
	
	public static final int TYPE_PHOTO_MEMO = 1;
	public static final int TYPE_PHOTO_RECOMMEND = 2;
	
	private Context context;
    private Vector<String> imagesPath;
    private int currentItemPosition = -1;
    /**
     * Defaults to the memo type; setPhotoType should be called before views are requested, because
     * each getView reads it.
     */
    private int photoType = TYPE_PHOTO_MEMO;
    
    /* 构造函数 */
    public PhotoGalleryAdapter(Context context){
    	this.context = context; 	    	
    }
    public PhotoGalleryAdapter(Context context,Vector<String> imagesPath) {
        this.imagesPath = imagesPath;
        this.context = context; 	    	
    }    
    public void setPhotoType(int photoType){
    	this.photoType = photoType;
    }
    @Override
    public int getCount() { 
        // Reads imagesPath directly, which only the two-argument constructor sets.
        return imagesPath.size();
    }
    @Override
    public Object getItem(int position) {
    	
        return position < imagesPath.size() ? imagesPath.get(position) : null;
    }
    
    public String getItemPath(int position){
    	// Positions at or past the end give null; the path is then passed straight to the decoder.
    	return position < imagesPath.size() ? imagesPath.get(position) : null;
    	
    }

    @Override
    public long getItemId(int position) {
        // Always 0, so item ids do not tell images apart.
        return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Bitmap bmp;
    	
    	GalleryImageView image =null;
        if (photoType == TYPE_PHOTO_RECOMMEND){
        	bmp = LoadImage.getPhotoBitmapByRawPath(getItemPath(position));
        }else{
        	bmp = LoadImage.getPhotoBitmap(getItemPath(position));
        }
        if(bmp != null){
        	image = new GalleryImageView(context, bmp.getWidth(), bmp.getHeight());
        	image.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT) );
        	image.setImageBitmap(bmp);
        	// Applies the view's current scale, centred on half the screen width and half the
        	// screen height.
        	image.zoomTo(image.getScale(), DaysMemoPhotosActivity.screenWidth / 2, DaysMemoPhotosActivity.screenHeight / 2, 1);
        	if(currentItemPosition != position ){
        		currentItemPosition = position;
        	}
        } else {
        	// With no bitmap, the view is sized to the full screen and left without an image.
        	image = new GalleryImageView(context, DaysMemoPhotosActivity.screenWidth, DaysMemoPhotosActivity.screenHeight);
        	image.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT) );
        }
        // convertView is never reused, so each call allocates a fresh view and decodes its bitmap
        // again.
        convertView = image;
        return convertView;
    }
}
