/*
 * Lays out and draws multi-line text that wraps to the view's width, leaving room for an optional
 * image area beside the first rows. onMeasure breaks the text into lines, stores them in textList
 * and sets the size. onDraw then draws those stored lines, so it relies on a measure pass having
 * run first. The blank area's size comes from a raw image resource, scaled by the device DPI.
 */
package com.cyvatix.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.cyvatix.R;
import com.cyvatix.utils.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WrapLineText extends View{

	//Instance
	private Context mContext;
	private Paint mTextPaint;
	private int mAscent = 0;
	private int mTextHeight;
	private int mSpacingAdd = 0;
	private int mColor = Color.BLACK;

	private String mText = "";
	private List<String> textList = new ArrayList<String>();
	private int width = 0;
	private int height = 0;
	final int border_width = 1;

	private int mImage = 0;
	private int mImageHeight = 0;
	private int mImageWidth = 0;
	private int mImageSize;
	/**
	 * Used when the image is taller than the text: the measured height then becomes this many text
	 * rows.
	 */
	private int mDefaultLines = 5;

	private final String LOG_TAG = "WrapLineText";
	/**
	 * Image sizes scale from this density. For example, a 100 px image at 480 dpi gives
	 * (100+10)*480/240 = 220.
	 */
	private final int BASE_DPI = 240;

	//Constructor
	public WrapLineText(Context context) {
		super(context);
		mContext = context;
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
	}

	public WrapLineText(Context context, AttributeSet attr) {
		super(context, attr);

		mContext = context;

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);

		// Reads the attributes by index: 0 is the text, 1 the color, 2 the text size and 3 the
		// extra line spacing.
		TypedArray Attributes = context.obtainStyledAttributes(attr, R.styleable.LabelView);

		CharSequence s = Attributes.getString(0);
		if (s != null) {
			setText(s.toString());
		}

		mColor = Attributes.getColor(1, Color.BLACK);
		setTextColor(mColor);

		int textSize = Attributes.getDimensionPixelOffset(2, 0);
		mSpacingAdd = Attributes.getDimensionPixelOffset(3, 0);
		Attributes.getDimensionPixelOffset(4, 0);
		if (textSize > 0) {
			setTextSize(textSize);
		}
		Attributes.recycle();
	}

//## Method
	/**
	 * 付箋画像を指定する
	 *
	 * @param image raw resource id of the image
	 */
	public void setBlankAreaImage(int image){
		mImage = image;
		initBlankArea();
		requestLayout();
		invalidate();
	}

	/**
	 * Zeroing the sizes makes onMeasure reserve no image rows, so every row uses the wider limit.
	 */
	public void clearBlankArea(){
		mImageHeight = 0;
		mImageWidth = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * Leaves the stored sizes unchanged when no image is set. Each size is padded by 10 px before
	 * scaling.
	 */
	private void initBlankArea(){
		if(mImage != 0){
			Resources res = getResources();
			InputStream is = res.openRawResource(mImage);
			BitmapDrawable bmpDraw = new BitmapDrawable(is);
			try {
				is.close();
			} catch (IOException e) {
				Log.w(LOG_TAG, "close failed", e);
			}
			Bitmap bmp = bmpDraw.getBitmap();

			mImageWidth = (bmp.getWidth()+10) * SystemUtils.getDPI(mContext)/BASE_DPI;// read image width;
			mImageHeight = (bmp.getHeight()+10) * SystemUtils.getDPI(mContext)/BASE_DPI; // read image height;
		}
	}

	public void setText(String text) {
		mText = text;
		if(mText.contains("\n")){
			String[] temp = mText.split("\n");
		}

		requestLayout();
		invalidate();

	}

	public void setTextSize(int size) {
		mTextPaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

//## Override

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Log.v(LOG_TAG, "Black Space : " + mImageHeight +" * "+ mImageWidth);
		int mode = 0;
		int strCount = 0;
		String temp = null;
		int row = 0;

		textList.removeAll(textList);

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(mText);
		mode = MeasureSpec.getMode(widthMeasureSpec);

		// Row pitch is the font's full top-to-bottom extent plus leading plus the added spacing.
		mTextHeight = mSpacingAdd + Math.abs(mTextPaint.getFontMetricsInt().top) + Math.abs(mTextPaint.getFontMetricsInt().bottom) + mTextPaint.getFontMetricsInt().leading;
		// This is the number of rows beside the image, rounded up. For example, height 100 with
		// pitch 30 gives 3, and the remainder of 10 makes it 4.
		mImageSize = mImageHeight / mTextHeight;
		if(mImageHeight % mTextHeight != 0) mImageSize++;
		mAscent = (int)(-mTextPaint.ascent()+mTextPaint.descent());

		// Lines are built only for an exact width. Otherwise textList stays empty and width keeps
		// its previous value.
		if (mode == MeasureSpec.EXACTLY) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			do{
				int count;
				// rows beside the blank area image are narrower
				if(row < mImageSize){
					count = mTextPaint.breakText(strBuilder.substring(0), true, width - mImageWidth * 1 - border_width * 2, null);
				}else{
					count = mTextPaint.breakText(strBuilder.substring(0), true, width - border_width * 2 - SystemUtils.getPxFromDip(10), null);
				}
				temp = new String(strBuilder.substring(0, count));

				// A line stops at its first newline. Adding one to count consumes the newline
				// without drawing it.
				if(temp.contains("\n")){
					temp = temp.substring(0, temp.indexOf("\n"));
					count = temp.length()+1;
				}
				textList.add(temp);
				strBuilder.delete(0, count);
				strCount += count;
		    	row = row + 1;
			}while(strCount < mText.length());
		}

		// With the image taller than the text, height simplifies to mDefaultLines * mTextHeight.
		height = textList.size() * mTextHeight + mTextPaint.getFontMetricsInt().leading;
		if(mImageHeight > height){
			int addHeight = mDefaultLines * mTextHeight - mImageHeight;
			height = mImageHeight+ addHeight;
		}
		// The extra 10 dp matches the top offset used in onDraw.
		setMeasuredDimension(width, height + SystemUtils.getPxFromDip(10));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int text_y = SystemUtils.getPxFromDip(10);
		int text_x = SystemUtils.getPxFromDip(10);

		setTextColor(mColor);
		for (int i = 0; i < textList.size(); i++) {
	    	// Baselines start at mAscent plus 10 dp and step down one row pitch per line.
	    	canvas.drawText(textList.get(i), text_x, mAscent + text_y + (mTextHeight * i), mTextPaint);
		}
		super.onDraw(canvas);
	}
}
