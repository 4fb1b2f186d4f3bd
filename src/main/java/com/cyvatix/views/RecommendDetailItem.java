/*
 * Shows one recommended note as a list whose header is the note itself and whose rows are its
 * comments, loaded page by page from the network. The constructor takes the image loader and
 * photo-size map from the hosting detail activity, then builds the header and wraps the comment
 * adapter in an endless adapter. That adapter's background pass calls getDataFromNet, which stores
 * the next page in mTempCacheComments and advances currentPage. appendCachedData then hands the
 * page to the comment adapter and rewrites the header's comment count. Comments written locally go
 * to the front of the list through addOneComment.
 */
package com.cyvatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatix.JijiApp;
import com.cyvatix.R;
import com.cyvatix.RecommendNotesDetailActivity;
import com.cyvatix.adapter.RecommendNotesCommentAdapter;
import com.cyvatix.db.DatabaseHelper;
import com.cyvatix.models.async.AsyncUser;
import com.cyvatix.models.db.RecommendNotes;
import com.cyvatix.models.db.Weibo_comment;
import com.cyvatix.models.others.DetailPhotoModle;
import com.cyvatix.models.others.Setting;
import com.cyvatix.modules.async.AsyncGetCommentRequest;
import com.cyvatix.modules.share.HttpCommentStatus;
import com.cyvatix.utils.DateUtils;
import com.cyvatix.utils.LoadImage;
import com.cyvatix.utils.RecommendLoadImage;
import com.cyvatix.utils.StringUtils;
import com.cyvatix.utils.ToastUtil;
import com.cyvatix.widgets.commonsware.cwac.endless.EndlessAdapter;

import java.util.Date;
import java.util.Map;
import java.util.Vector;

public class RecommendDetailItem extends LinearLayout {
    /**
     * Host contract for an image loader and for photo sizes keyed by prefixed photo path; the
     * constructor calls methods of these names directly on the detail activity.
     */
    public interface OnLoadImageWidget{
        public Map<String, DetailPhotoModle> getModelsMap(); 
        public LoadImage getLoadTool();
    }
    
    private Context mContext;
    /**
     * Comments in display order, with local additions at the front; it is handed to the comment
     * adapter at construction and indexed by list position in the long-press handler.
     */
    private Vector <Weibo_comment> mComments;
    /**
     * Page fetched by getDataFromNet, held until the endless adapter's background pass copies it
     * out and clears it.
     */
    private Vector <Weibo_comment> mTempCacheComments;
    private View mView;
    private ListView mListView;
    /**
     * Next page to request, starting at 1; it only advances after a successful fetch, so a value
     * of 1 means no page has loaded yet.
     */
    private int currentPage=1;
    private boolean isTheEnd=false;
    /**
     * Total as last reported by the server, or 0 after a failed first load; addOneComment adds one
     * for each local comment.
     */
    private int commentsCount=0;
    private ListAdapter mAdapter;
    private Map<String, DetailPhotoModle> mPhotoModles;
    private RecommendLoadImage loadImage;
    private RecommendNotes recommendNote;
    private static final int TYPE_NO_PHOTO=1;
    private static final int TYPE_PHOTO=2;
    
    public static final int LOADING_STATUS_READY=10;
    public static final int LOADING_STATUS_LOADING=11;
    public static final int LOADING_STATUS_LOADED=12;
    public static final int LOADING_STATUS_STOPPING=13;
    /**
     * Keeps fetches from overlapping: getDataFromNet skips the request while this is LOADING and
     * resets it to READY on a bad response, and the endless adapter sets LOADED after a good one.
     * It starts at 0, so the first fetch always runs.
     */
    private int mCurrentLoadStatus;
    private View mHeaderView;
    /**
     * TYPE_PHOTO or TYPE_NO_PHOTO, chosen by whether the note has a photo URL; it decides the
     * header layout and which icon tables are used.
     */
    private int mType;
    
    public RecommendDetailItem(RecommendNotes recommendNotes,
            Context context) {

        this(context);
        mContext = context;
        recommendNote = recommendNotes;
        
        // The context must be the detail activity or these casts throw; both values must be set
        // before initView, which uses them to load the header images.
        loadImage = ((RecommendNotesDetailActivity)mContext).getLoadTool();
        mPhotoModles = ((RecommendNotesDetailActivity)mContext).getModelsMap();
        DatabaseHelper.getInstance(context);
        initView();
    }
    
    public RecommendDetailItem(Context context) {
        super(context);
    }
    
    public RecommendDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
      private void initView() {
         LayoutInflater inflater = LayoutInflater.from(mContext);
         // The list lives in this inflated layout, which is added to this view only after the
         // adapter is set.
         mView=inflater.inflate(R.layout.recommend_notes_detail_list_item, null);
         mListView=(ListView)mView.findViewById(R.id.bounce_scroll_listview);
         mComments = new Vector<Weibo_comment>();
         mTempCacheComments = new Vector<Weibo_comment>();
         // Android expects header views to be added before setAdapter, so initHeaderView runs
         // first.
         initHeaderView();
         RecommendNotesCommentAdapter wrapAdapter=new RecommendNotesCommentAdapter(mContext, mComments);
         // The endless adapter wraps the comment adapter and shows a loading row that triggers the
         // next page fetch.
         mAdapter=new CommentEndlessAdapter(mContext,wrapAdapter);
         mListView.setAdapter(mAdapter);
         addView(mView);
         mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                AsyncUser asyncUser=Setting.getAsyncUserCache();
                // Only a cached, validated super user gets the comment dialog on long press.
                if(asyncUser.isSuperUser()&&asyncUser.isCachedValidate()){
                    try
                    {
                        // List positions include the header row, so the header count is
                        // subtracted. A long press on the header gives index -1, and the exception
                        // from that lookup is dropped by the empty catch.
                        final Weibo_comment weibo_comment=mComments.get(arg2-mListView.getHeaderViewsCount());
                        ((RecommendNotesDetailActivity)mContext).generateDialog(weibo_comment);
                    }catch(Exception e){
                       
                    }
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
         });
    }
      
    public void addOneComment(Weibo_comment comment){
        // Index 0 puts the new comment at the top, and the note's stored count follows the local
        // counter.
        mComments.add(0, comment);
        commentsCount++;
        recommendNote.setWexcommentcount(commentsCount);
        ((RecommendNotesCommentAdapter)(((EndlessAdapter)mAdapter).getWrapListAdapter())).notifyDataSetChanged();
    }
      
      /**
       * Redraws both counters from the note's own values, found through this view's hierarchy,
       * instead of from commentsCount.
       */
      public void refresh(){
          TextView countTextView=(TextView)findViewById(R.id.comment_count);
          TextView fcountTextView=(TextView)findViewById(R.id.favor_count);
          fcountTextView.setText(mContext.getString(R.string.weibo_favor_count,recommendNote.getWexfavourcount()));
          countTextView.setText(mContext.getString(R.string.weibo_comment_count,recommendNote.getWexcommentcount()));
      }
      
      private void initHeaderView(){
              
          LayoutInflater inflater = LayoutInflater.from(mContext);   
          View v;
          // A null or empty photo URL selects the layout without a photo; the ids read below are
          // looked up in whichever layout was inflated.
          if (StringUtils.isNullOrEmpty(recommendNote.getPhotourl())) {
              v = inflater.inflate(R.layout.recommend_notes_item_without_photo, null);
              mType = TYPE_NO_PHOTO;
          } else {
              v = inflater.inflate(R.layout.recommend_notes_detail_item, null);
              mType = TYPE_PHOTO;
          }
          TextView titleTextView = (TextView)v.findViewById(R.id.recommend_note_title);
          ImageView avatarImageView = (ImageView)v.findViewById(R.id.recommend_note_avatar);
          TextView countTextView=(TextView)v.findViewById(R.id.comment_count);
          TextView fcountTextView=(TextView)v.findViewById(R.id.favor_count);
          ImageView weatherImageView = (ImageView)v.findViewById(R.id.recommend_note_weather);
          ImageView moodImageView = (ImageView)v.findViewById(R.id.recommend_note_mood);
          TextView timeTextView = (TextView)v.findViewById(R.id.recommend_note_time);
          TextView contentTextView = (TextView)v.findViewById(R.id.recommend_notes_content);
          ImageView photoImageView = (ImageView)v.findViewById(R.id.recommend_note_item_photo);
          fcountTextView.setText(mContext.getString(R.string.weibo_favor_count,recommendNote.getWexfavourcount()));
          countTextView.setText(mContext.getString(R.string.weibo_comment_count,recommendNote.getWexcommentcount()));
          
          titleTextView.setText(recommendNote.getTitle());
          contentTextView.setText(recommendNote.getContent());

          // A creation time that can't be turned into a date leaves the field blank; otherwise
          // only hours and minutes show, e.g. 09:05.
          Date date = RecommendNotes.getDate(recommendNote.getCreatetime());
          if (date != null) {
              timeTextView.setText(DateUtils.transform(date, "HH:mm"));
          } else {
              timeTextView.setText("");
          }
          
          String avatar = recommendNote.getAvatar();
          if (!StringUtils.isNullOrEmpty(avatar)) {
              // The prefix keeps avatar keys apart from photo keys for the same URL; one string
              // serves as both the view's tag and the key given to the loader.
              String avatarString = "AVATAR@:@"+avatar;
              avatarImageView.setTag(avatarString);
              loadImage.loadImageByUrl(avatarString, v);
          }
          
          //set the photo
          if (mType == TYPE_PHOTO) {
              photoImageView.setVisibility(VISIBLE);
              String pathString = "PHOTO@:@"+recommendNote.getPhotourl();
              photoImageView.setTag(pathString);
              // A size stored in the activity's map fixes the photo view's dimensions before the
              // image arrives; with no entry the layout's own size stays.
              DetailPhotoModle photoModle = mPhotoModles.get(pathString);
              if (photoModle != null) {
                  LoadImage.setImageViewLayoutParams(photoImageView, 
                          photoModle.getWidth(), photoModle.getHeight());
              }
              loadImage.loadImageByUrl(pathString, v);
          }
          
          //set the weather and mood
          int weatherId = recommendNote.getWeather();
          int emotionId = recommendNote.getEmotion();
          
          if (mType == TYPE_PHOTO) {
              // Ids at or past the end of a table fall back to a fixed entry, 4 for mood and 0 for
              // weather; photo headers use the detail tables and others use the plain ones.
              if (emotionId < Setting.emotionImgIdsDetail.length) {
                  moodImageView.setVisibility(VISIBLE);
                  moodImageView.setImageResource(Setting.emotionImgIdsDetail[emotionId]);
              } else {
                  //if not ,use the default image
                  moodImageView.setVisibility(VISIBLE);
                  moodImageView.setImageResource(Setting.emotionImgIdsDetail[4]);
              }
              if (weatherId < Setting.weatherImgIdsDetail.length) {
                  weatherImageView.setVisibility(VISIBLE);
                  weatherImageView.setImageResource(Setting.weatherImgIdsDetail[weatherId]);
              } else {
                  //if not ,use the default image
                  weatherImageView.setVisibility(VISIBLE);
                  weatherImageView.setImageResource(Setting.weatherImgIdsDetail[0]);
              }
          } else {
              if (emotionId < Setting.emotionImgIds.length) {
                  moodImageView.setVisibility(VISIBLE);
                  moodImageView.setImageResource(Setting.emotionImgIds[emotionId]);
              } else {
                  //if not ,use the default image
                  moodImageView.setVisibility(VISIBLE);
                  moodImageView.setImageResource(Setting.emotionImgIds[4]);
              }
              if (weatherId < Setting.weatherImgIds.length) {
                  weatherImageView.setVisibility(VISIBLE);
                  weatherImageView.setImageResource(Setting.weatherImgIds[weatherId]);
              } else {
                  //if not ,use the default image
                  weatherImageView.setVisibility(VISIBLE);
                  weatherImageView.setImageResource(Setting.weatherImgIds[0]);
              }
          }
          
          mHeaderView = v;
          // Kept in a field so updateCountView and removeAllViews can reach the header after it
          // joins the list.
          mListView.addHeaderView(mHeaderView);
      }
      
      /**
       * Shows commentsCount, the server total from the latest page, not the note's stored count
       * that refresh uses.
       */
      private void updateCountView(){
          TextView countTextView=(TextView)mHeaderView.findViewById(R.id.comment_count);
          countTextView.setText(mContext.getString(R.string.weibo_comment_count,commentsCount));
      }
      
    /**
     * Fetches page currentPage for this note synchronously and returns true only on status code 0.
     * With no connection it shows a toast and returns false, and a fetch already marked LOADING
     * also returns false without making a request. Example: page 1 reporting 25 comments and not
     * final sets commentsCount to 25, currentPage to 2 and isTheEnd to false. On success the
     * status stays LOADING until cacheInBackground marks it LOADED.
     */
    private boolean getDataFromNet() {

        boolean isSuccess = false;
        if( !HttpCommentStatus.isConnectingToInternet()) {
            ToastUtil.showMessage(JijiApp.getContext(), JijiApp.getContext().getString(R.string.weibo_comment_no_net));
        } else {
            if (mCurrentLoadStatus != LOADING_STATUS_LOADING) {
                mCurrentLoadStatus = LOADING_STATUS_LOADING;

                // fetch new comments from internet.
                AsyncGetCommentRequest comRequest = new AsyncGetCommentRequest(currentPage, recommendNote.getNid());
                comRequest.analyticsResponse();
                
                if (comRequest.getStatusCode() == 0) {
                    isTheEnd = comRequest.isFinalPage();
                    mTempCacheComments = comRequest.getComments();
                    commentsCount=comRequest.getmCount();
                    currentPage++;
                    isSuccess = true;
                } else {
                    mCurrentLoadStatus = LOADING_STATUS_READY;
                }
            }
        }
        return isSuccess;
    }
   

    /**
     * The endless adapter runs cacheInBackground off the UI thread and appendCachedData on it;
     * once a pass returns false, it stops adding its loading row.
     */
    public class CommentEndlessAdapter extends EndlessAdapter{
        /**
         * Staging list for one pass, cleared at the start of every background call so each page is
         * appended only once.
         */
        private Vector<Weibo_comment> mTempComments=new Vector<Weibo_comment>();
        
        public CommentEndlessAdapter(Context context,ListAdapter wrapped){
                this(context,wrapped,R.layout.weibo_comment_load_progress);
        }
        
        public CommentEndlessAdapter(Context context,ListAdapter wrapped,int pendingResource){
            super(context,wrapped,pendingResource);
        }
        
        @Override
        protected boolean cacheInBackground() throws Exception{
            boolean moreDataAvailable=false;
            mTempComments.clear();
            
            // A good fetch copies the page out of the shared buffer and clears that buffer;
            // keep-appending follows isTheEnd.
            if(getDataFromNet()){
                setKeepOnAppending( !isTheEnd);
                mCurrentLoadStatus = LOADING_STATUS_LOADED;
                if(!mTempCacheComments.isEmpty()){
                    mTempComments.addAll(mTempCacheComments);
                    mTempCacheComments.clear();
                }
                
            }else if(currentPage==1){
                mCurrentLoadStatus = LOADING_STATUS_LOADING;
                Thread.sleep(100);
                isTheEnd=true;
                Vector<Weibo_comment> errorComments=new Vector<Weibo_comment>();

                mTempComments.addAll(errorComments);
                commentsCount=mTempComments.size();
                mCurrentLoadStatus = LOADING_STATUS_LOADED;
            }
            moreDataAvailable=!isTheEnd;
            return moreDataAvailable;
        }
        
        @Override
        protected void appendCachedData(){
            // Runs after the background pass; even with an empty page it refreshes the list and
            // the header count.
            if(mTempComments.size()>0){//如果有新数据
                addAllComments(mTempComments);
            }
            ((RecommendNotesCommentAdapter)getWrapListAdapter()).notifyDataSetChanged();    
            updateCountView();
        }
        
        public void addAllComments(Vector<Weibo_comment> comments){
            ((RecommendNotesCommentAdapter)getWrapListAdapter()).addAllComments(comments);
        }
        public void addComment(Weibo_comment weibo_comment){
            ((RecommendNotesCommentAdapter)getWrapListAdapter()).addComment(weibo_comment);
        }
        public void clearAllComments(){
            ((RecommendNotesCommentAdapter)getWrapListAdapter()).clearAllComments();
        }
    }
    
    @Override
    public void removeAllViews() {

        ((RecommendNotesCommentAdapter)((CommentEndlessAdapter)mAdapter).getWrapListAdapter()).destoryLoader();
        try {
            mListView.removeHeaderView(mHeaderView);
            ((ViewGroup)mHeaderView).removeAllViews();        
        } catch (NullPointerException e) {
        }
        super.removeAllViews();
    }
}
