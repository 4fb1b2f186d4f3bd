/*
 * Builds a single shareable image for a memo from a header with the date and weekday, an optional
 * photo scaled to the common width, the memo text laid out with padding, and a footer with
 * @-person, location, weather and mood icons. The constructors precompute the header strings and,
 * for the Memo variant, the footer labels. getLongWeiboBitmap then renders each band as its own
 * bitmap and stacks them top to bottom on a white canvas whose height is the sum of the bands
 * used. saveOutput writes the result as JPEG to a fixed cache file and recycles it.
 */
package com.cyvatix.modules.share;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.models.db.Memo;
import com.cyvatix.models.others.ChineseCalendarDay;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.FileUtils;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.widgets.cropimage.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LongWeibo {
	
	/**
	 * Width in pixels of the whole image and of every band. Text is laid out 2 ×
	 * COMMON_BORDER_PADDING narrower, i.e. 415.
	 */
	private final static int COMMON_WIDTH = 435 ;
	/**
	 * Width that the footer's @ and location icons are scaled to.
	 */
	private final static int COMMON_ICON_WIDTH = 24 ;
	private final static int COMMON_BORDER_PADDING = 10 ;	
	private final static int HEADER_HEIGHT = 34  ;
	/**
	 * Weather and mood icons are scaled to this height so they fill the footer.
	 */
	private final static int FOOTER_HEIGHT = 42 ;
	public final static int  WEIBO_MAX_LOCATION_LENGTH = 10; 
	private String  timeString ;
	private String  weekString ;
	/**
	 * Footer label holding either a single @ name or the count of @ entries.
	 */
	private String atSize = "";

	private	int   weatherResId ;
	private int emotionResId ;
	private String locString ;
	private String gText;
	private String mPhotoPathString ;    
	
	public LongWeibo(Context gContext, int weatherId, int emotionId, String contentText, String photoPath, Memo memo) {	
		weatherResId  = weatherId ;
		emotionResId = emotionId ;
		gText= contentText ;
		timeString = getMemoDayString(memo.getTime()) ;
		weekString = getWeekDay(memo.getTime()) ;
		mPhotoPathString = photoPath ;
		initData(memo);
	}
	
	/**
	 * Unlike the Memo constructor this skips initData, so the footer shows an empty @ label and no
	 * location.
	 */
	public LongWeibo(Context gContext, int weatherId, int emotionId, String contentText, String photoPath, Date date) {	
		weatherResId  = weatherId ;
		emotionResId = emotionId ;
		gText= contentText ;
		timeString = getMemoDayString(date) ;
		weekString = getWeekDay(date) ;
		mPhotoPathString = photoPath ;
	}
	
	private void initData(Memo memo) {
		List<String> atList = memo.getAtList();
		List<String> locList = memo.getLocList();
		// A single name is shown, shortened when over 6 chars to 4 plus "..": "abcdefgh" gives
		// "abcd..", while a 6-char name stays whole. Zero or several entries show the count, e.g.
		// "0" or "3".
		if(atList.size() == 1) {
			String person = atList.get(0);
			if(person.length() > 6) {
				person = person.substring(0,4);
				person = person + "..";
			}
			atSize = person;
		} else {
			atSize = String.valueOf(atList.size());
		}
		if(locList.size() > 0){
			locString = locList.get(0);
			// Only the first location is used; beyond 10 characters it is cut to 10 and "..." is
			// appended.
			if (locString.length() > 10) {
				locString = locString.substring(0,10)+ "...";
			}
		}
		
	}
	
	private String getMemoDayString (Date memoDate){
		String normalDay = DateUtils.transform(memoDate, "yyyy年MM月dd日");
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setTime(memoDate);
		ChineseCalendarDay chDay = new ChineseCalendarDay(tmpCal);
		// Gregorian date followed by the lunar month and day from ChineseCalendarDay.
		return normalDay + " " + chDay.getChineseMonthDay();
	}
	
	private String getWeekDay(Date memoDate){
		Calendar recordDate = Calendar.getInstance();
		recordDate.setTime(memoDate);
		int weekDay = recordDate.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK is 1 for Sunday, which maps to "日"; Monday (2) through Saturday (7) index
		// chineseNumber at 0 through 5.
		String tmp = (weekDay == 1?"日":ChineseCalendarDay.chineseNumber[weekDay - 2]);
		return "星期" + tmp;
	}
	
	public Bitmap drawTextToBitmap(Context gContext,  String gText) {
    	Bitmap bitmap = null;
    	// Empty or null text gives null, which getLongWeiboBitmap treats as having no text band.
    	if(StringUtils.isNullOrEmpty(gText) ) return bitmap;
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setColor(Color.rgb(0, 0, 0));
    	paint.setTextSize(18);
    	paint.setTypeface(Typeface.SERIF);
    	// Wraps to 415 px with a line spacing multiplier of 1.5 plus 1.5 px extra. The layout's
    	// height sets the bitmap height, so longer text yields a taller band.
    	StaticLayout mTextLayout  = new StaticLayout(gText, new TextPaint(paint), 
    			COMMON_WIDTH - 2 * COMMON_BORDER_PADDING,
				Layout.Alignment.ALIGN_NORMAL, 1.5f, 1.5f, true);
    	int mHeight = mTextLayout.getHeight();
    	bitmap= Bitmap.createBitmap(COMMON_WIDTH - 2 * COMMON_BORDER_PADDING,mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap);
        canvasTemp.drawColor(Color.WHITE); 
        mTextLayout.draw(canvasTemp);
        canvasTemp.save(Canvas.ALL_SAVE_FLAG);
		canvasTemp.restore();
    	return bitmap ;
	}
	
	public Bitmap getLongWeiboBitmap(Context gContext, boolean bPhoto) {
	    Bitmap weiboHead = getWeiboHeaderBitmap(timeString, weekString);
	    Bitmap weiboFoot = getWeiboFooterBitmap(gContext, atSize, locString, emotionResId, weatherResId);
	    Bitmap contentText = drawTextToBitmap(gContext, gText);
	    Bitmap weiboContent = null;
	    
	    // No photo path forces the text-only layouts even if bPhoto was true. bPhoto false
	    // likewise skips the photo even when one exists.
	    if(StringUtils.isNullOrEmpty(mPhotoPathString)) {
			bPhoto = false;
		}  else {
			// First tries the path as relative to the photo folder, then as given.
			weiboContent = FileUtils.readAsBitmap(FileUtils.getPhotoPath(), mPhotoPathString );
			if(weiboContent == null) weiboContent= FileUtils.readAsBitmap(mPhotoPathString );
		}
	    
	    if(bPhoto && weiboContent != null ){
	    	if(contentText != null ){
	    		// A mutable ARGB_8888 copy is scaled, leaving the loaded bitmap untouched.
	    		Bitmap oldPhoto = weiboContent.copy(Bitmap.Config.ARGB_8888, true); 
			    weiboContent = getPhoto(oldPhoto);
	    		// Bands stack as header 34, photo, 10, text, 10, footer 42. An 870x600 photo
	    		// scales by 0.5 to 435x300; with 120 px of text the image is 34+300+10+120+10+42 =
	    		// 516 high, with the text drawn at y 344 and the footer at y 474.
	    		Bitmap result =  Bitmap.createBitmap(COMMON_WIDTH,FOOTER_HEIGHT + HEADER_HEIGHT + contentText.getHeight() + 
	    				COMMON_BORDER_PADDING + COMMON_BORDER_PADDING+ weiboContent.getHeight(), Bitmap.Config.ARGB_8888);
	    		Canvas canvasTemp = new Canvas(result);
	    		canvasTemp.drawColor(Color.WHITE); 
	    		canvasTemp.drawBitmap(weiboHead, 0, 0, null);
	    		canvasTemp.drawBitmap(weiboContent, 0, HEADER_HEIGHT, null);
	    		canvasTemp.drawBitmap(contentText, COMMON_BORDER_PADDING, HEADER_HEIGHT + weiboContent.getHeight() + 
	    				COMMON_BORDER_PADDING, null);
	    		canvasTemp.drawBitmap(weiboFoot, 0, HEADER_HEIGHT +  contentText.getHeight() + 
	    				COMMON_BORDER_PADDING + COMMON_BORDER_PADDING + weiboContent.getHeight(), null);
	    		canvasTemp.save(Canvas.ALL_SAVE_FLAG);
	    		canvasTemp.restore();
	    		return result ;
	    	}else {
	    		Bitmap oldPhoto = weiboContent.copy(Bitmap.Config.ARGB_8888, true); 
			    weiboContent = getPhoto(oldPhoto);
	    		// Photo-only layout is 34 + photo height + 42, with the footer directly under the
	    		// photo.
	    		Bitmap result =  Bitmap.createBitmap(COMMON_WIDTH,HEADER_HEIGHT + FOOTER_HEIGHT + weiboContent.getHeight(), Bitmap.Config.ARGB_8888);
	    		Canvas canvasTemp = new Canvas(result);
	    		canvasTemp.drawColor(Color.WHITE); 
	    		canvasTemp.drawBitmap(weiboHead, 0, 0, null);
	    		canvasTemp.drawBitmap(weiboContent, 0, HEADER_HEIGHT, null);
	    		canvasTemp.drawBitmap(weiboFoot, 0,HEADER_HEIGHT + weiboContent.getHeight(), null);
	    		canvasTemp.save(Canvas.ALL_SAVE_FLAG);
	    		canvasTemp.restore();
	    		return result ;
	    	}
	    }else {
	    	if(contentText != null) {
		    	// Text-only layout is 34 + 10 + text height + 10 + 42, with the text inset 10 px
		    	// from the left.
		    	Bitmap result = Bitmap.createBitmap(COMMON_WIDTH,contentText.getHeight() +HEADER_HEIGHT +FOOTER_HEIGHT +COMMON_BORDER_PADDING + COMMON_BORDER_PADDING,  Bitmap.Config.ARGB_8888);
		    	Canvas canvasTemp= new Canvas(result);
		    	canvasTemp.drawColor(Color.WHITE); 
		    	canvasTemp.drawBitmap(weiboHead, 0, 0, null);
		    	canvasTemp.drawBitmap(contentText, COMMON_BORDER_PADDING, HEADER_HEIGHT+COMMON_BORDER_PADDING, null);
		    	canvasTemp.drawBitmap(weiboFoot, 0, HEADER_HEIGHT +  contentText.getHeight() + COMMON_BORDER_PADDING + COMMON_BORDER_PADDING, null);
		    	canvasTemp.save(Canvas.ALL_SAVE_FLAG);
				canvasTemp.restore();
		        return result ;
	    	}else{
	    //没有照片，也没有内容
	    	 return null;
	    	}
	    
	    }
	  }
	
	private Bitmap getPhoto(Bitmap oldPhoto) {
		// The scale factor maps the photo's width onto 435 px: a 1000 px wide photo uses 0.435, so
		// 800 px of height becomes 348. Smaller photos are enlarged.
		float aspectRatio = COMMON_WIDTH / (float)oldPhoto.getWidth() ;
		//宽度相同，高度等比例缩放（根据宽）
		Bitmap phoBitmap = ajustBitmap(oldPhoto, aspectRatio);
		Canvas canvasTemp = new Canvas(phoBitmap);
        canvasTemp.save(Canvas.ALL_SAVE_FLAG);
		canvasTemp.restore();
        return phoBitmap ;
	}
	
	private Bitmap ajustBitmap(Bitmap oldBitmap, float aspectRatio) {
		Matrix matrix = new Matrix();
		matrix.postScale(aspectRatio, aspectRatio);
		Bitmap mBitmap = oldBitmap;
		// Scaling is uniform in both axes with filtering, so the aspect ratio is kept and the
		// result is a new bitmap.
		Bitmap resizeBmp = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix,true);
		return resizeBmp ;
		
	}
	
	private Bitmap getWeiboHeaderBitmap(String timeString, String weekString) {
		Bitmap result = Bitmap.createBitmap(COMMON_WIDTH, HEADER_HEIGHT, Bitmap.Config.ARGB_8888);
		Paint mpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mpaint.setColor(Color.GRAY);
		mpaint.setFakeBoldText(true);
		mpaint.setTextSize(18);
		Canvas canvasTemp = new Canvas(result);
		canvasTemp.drawColor(Color.WHITE); 
		// Both strings share the baseline y = 24 inside the 34 px band; the weekday is placed at a
		// fixed x = 380 rather than measured.
		canvasTemp.drawText(timeString, COMMON_BORDER_PADDING, 24, mpaint);
		canvasTemp.drawText(weekString, 380, 24, mpaint);
		canvasTemp.save(Canvas.ALL_SAVE_FLAG);
		canvasTemp.restore();
		return result;
	}  
        
   private Bitmap getWeiboFooterBitmap(Context gContext, String taNum, String loc,int emotionId, int weatherId){
	   Resources res = gContext.getResources();
	   Bitmap result = Bitmap.createBitmap(COMMON_WIDTH, FOOTER_HEIGHT, Bitmap.Config.ARGB_8888);
	   // Each getDrawable result is cast to BitmapDrawable, so every resource id used here,
	   // including weatherId and emotionId, must be a bitmap drawable or a ClassCastException
	   // follows.
	   Bitmap member = ((BitmapDrawable)res.getDrawable(R.drawable.icn_list_withta)).getBitmap();
	   float ratio = (float)COMMON_ICON_WIDTH / (float)member.getWidth();
	   member  =  ajustBitmap(member, ratio );
	   Bitmap location = ((BitmapDrawable)res.getDrawable(R.drawable.icn_list_location)).getBitmap();
	   ratio = (float) COMMON_ICON_WIDTH / (float) location.getWidth();
	   location  =  ajustBitmap(location, ratio);
	   Bitmap weather =((BitmapDrawable)res.getDrawable(weatherId)).getBitmap();
	   ratio  = (float)FOOTER_HEIGHT / (float) weather.getHeight() ;
	   weather = ajustBitmap(weather, ratio);
	   Bitmap emotion = ((BitmapDrawable)res.getDrawable(emotionId)).getBitmap();
	   ratio= (float)FOOTER_HEIGHT / (float) emotion.getHeight();
	   emotion  =  ajustBitmap(emotion, ratio);
	   Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	   paint.setColor(Color.GRAY);
	   paint.setTextSize(18);
	   paint.setFakeBoldText(true);
	   Canvas canvasTemp = new Canvas(result);
	   canvasTemp.drawColor(Color.WHITE); 
	   // A gray divider along the top edge separates the footer from the content above.
	   canvasTemp.drawLine(0, 0, COMMON_WIDTH, 0, paint);
	   //@人
	   canvasTemp.drawBitmap(member, COMMON_BORDER_PADDING, COMMON_BORDER_PADDING, null);
	   // The label sits 4 px right of the 24 px icon (x = 38), on baseline 28.
	   canvasTemp.drawText(taNum, COMMON_BORDER_PADDING + COMMON_ICON_WIDTH + 4, 28, paint);
	   // Drawn only when a location exists, with the icon at x = 105 and the text at x = 133.
	   if (!StringUtils.isNullOrEmpty(loc)){
		   //地点
		   canvasTemp.drawBitmap(location, COMMON_BORDER_PADDING + 95, COMMON_BORDER_PADDING, null);
		   canvasTemp.drawText(locString, COMMON_BORDER_PADDING + 123,28, paint);
	   }
	   //天气
	   canvasTemp.drawBitmap(weather, COMMON_BORDER_PADDING + 290,0, null);
	   //表情
	   canvasTemp.drawBitmap(emotion, COMMON_BORDER_PADDING + 370, 0, null);
	   canvasTemp.save(Canvas.ALL_SAVE_FLAG);
	   canvasTemp.restore();
	   return result;
   }
   
	public boolean saveOutput(Bitmap longWeiboImage, boolean isAsync) {
		Uri mSaveUri;
		// The async and sync calls write to different files.
		if (isAsync) {
			mSaveUri = Uri.fromFile(new File("/sdcard/5jiji/WeiboAsyncCache.jpg"));
		} else {
			mSaveUri = Uri.fromFile(new File("/sdcard/5jiji/WeiboCache.jpg"));
		}
		boolean bSuceed = true;
		if (mSaveUri != null && longWeiboImage != null ) {
			OutputStream outputStream = null;
			try {
				outputStream = JijiApp.getContext().getContentResolver()
						.openOutputStream(mSaveUri);
				if (outputStream != null) {
					// JPEG at quality 100.
					longWeiboImage.compress(Bitmap.CompressFormat.JPEG, 100,
							outputStream);
				}
			} catch (IOException ex) {
				// Covers a stream that cannot be opened or written; the method then returns false.
				bSuceed = false;
			} finally {
				Util.closeSilently(outputStream);
			}
		} else	{
			bSuceed = false;
		}
		// The image is recycled whatever the outcome, so callers must not draw or reuse it after
		// this call.
		if(longWeiboImage != null){
			longWeiboImage.recycle();
		}
		return	bSuceed;
	}
	
	
}
