/*
 * Reads a comma-separated config line from the launching intent: a GBK text asset, a layout style
 * number and a list of image or video names. Each media entry loads its size first. If every entry
 * has a positive width, a ContentView is built. On its first measure it lays out paragraphs and
 * media, interleaved by progress, into DrawPieces and paints them once into a buffer bitmap.
 * mediaRects is shared by layout (text wraps beside media), drawing and touch hit testing. Tapping
 * an image opens a gallery view that flings cycle through, videos get overlay views with a play
 * button, and bitmaps are recycled on destroy.
 */
package net.belvirel.omsdcm;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import net.myad.sdk.Sdk;

public class Content extends Activity {

	/**
	 * Pixel cap on the buffer height; content laid out below it is cut off.
	 */
	public static final int MAX_VIEW_HEIGHT = 12000;

	/**
	 * Media in config order; index i here matches rect i in mediaRects, because putMedia adds
	 * exactly one rect per media in the same order.
	 */
	private ArrayList<Media> medias=new ArrayList<Media>();
	/**
	 * Index of the image shown in the gallery; a tap sets it and each fling moves it.
	 */
	protected int currBigIdx;
	private String txtpath;

	public int viewstyle;

	/**
	 * Filled during layout. drawBmpMedia later shrinks image rects in place, so hit testing uses
	 * the inset rects.
	 */
	private ArrayList<Rect> mediaRects=new ArrayList<Rect>();
	
	/**
	 * An IOException from open propagates to the caller; Media catches it and leaves the entry
	 * with zero size.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException
	{
	          AssetManager assetManager = getAssets();
	          InputStream istr = assetManager.open(strName);
	          Bitmap bitmap = BitmapFactory.decodeStream(istr);
	          istr.close();
	          return bitmap;
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content);

        
        // Column 0 is the text asset, column 2 the style, and columns 3 and up are media names;
        // column 1 is not read. For example "a.txt,x,3,p.jpg,v.mp4" gives style 3 and two media.
        // Fewer than three columns makes cols[2] throw.
        String cfgline=getIntent().getStringExtra("cfgline");
        String[] cols=cfgline.split(",");
        txtpath=cols[0];
        viewstyle=Integer.parseInt(cols[2]);
        for(int i=3;i<cols.length;i++){
        	Media m=new Media(cols[i]);
        	medias.add(m);
        }
        
        // All text measuring and drawing in the nested classes goes through this one paint, so
        // glyph sizes during layout match what is drawn.
        globalPaint=new Paint();
        globalPaint.setTextSize(dip2px(this, 16));
        globalPaint.setAntiAlias(true);
        
       
        checkAllMediaReady();
    
        Sdk.fixAd(this);
        
    }
    
    
	/**
	 * Any media with width 0 stops this early: a failed image decode or a name that is neither
	 * .jpg nor .mp4. In that case no content view is ever added, because this runs only from
	 * onCreate.
	 */
	private void checkAllMediaReady() {
		for(int i=0;i<medias.size();i++)
			if(medias.get(i).getwidth()<=0)
				return;
		contentView=new ContentView(this, txtpath);
	      
		{
		         // On ACTION_DOWN the first rect containing the touch decides; only an image opens
		         // the gallery. True is returned in every case, so the view keeps getting the rest
		         // of the gesture.
		         contentView.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action=event.getAction();
						
						if(action==MotionEvent.ACTION_DOWN){
							for(int i=0;i<mediaRects.size();i++){
								if(mediaRects.get(i).contains((int)event.getX(), (int)event.getY())){
									LinearLayout glayout=(LinearLayout)findViewById(R.id.gallerylayout);
									if(medias.get(i).mediatype==1){
										ImageView iv=(ImageView)findViewById(R.id.idbigpic);
										currBigIdx=i;
										iv.setImageBitmap(medias.get(i).mediabmp);
										glayout.setVisibility(View.VISIBLE);
										return true;
									}
								}
							}
						}
						return true;
					}
		        	 
		         });
		         
		         
		         
		         RelativeLayout viewlayout=(RelativeLayout)findViewById(R.id.idviewlayout);
		         RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		         // These 20 px margins are matched by the +20 offsets putMedia adds when placing
		         // video overlays over the view.
		         lp.setMargins(20, 20, 20, 20);
		         viewlayout.addView(contentView, lp);
		         
		         // A fling steps back for positive velocityX and forward otherwise, wrapping at
		         // both ends and skipping non-image entries, until an image is found or the walk
		         // returns to the start. Example: types [1,2,1] at index 0 with a leftward fling
		         // skips the video at 1 and shows index 2.
		         final GestureDetector mGestureDetector = new GestureDetector(this,
		                 new GestureDetector.SimpleOnGestureListener(){

		 					@Override
		 					public boolean onFling(MotionEvent e1,
		 							MotionEvent e2, float velocityX, float velocityY) {
		 						
		 						int lastidx=currBigIdx;
		 						while(true){
			 						if(velocityX > 0)
			 						{
			 							currBigIdx--;
			 							if(currBigIdx<0)currBigIdx=medias.size()-1;
			 							if(currBigIdx==lastidx)break;
			 						}
			 						else{
			 							currBigIdx++;
			 							if(currBigIdx>medias.size()-1)currBigIdx=0;
			 							if(currBigIdx==lastidx)break;
			 						}
			 						if(medias.get(currBigIdx).mediatype!=1)continue;
			 						ImageView iv=(ImageView)findViewById(R.id.idbigpic);
			 						iv.setImageBitmap(medias.get(currBigIdx).mediabmp);
			 						return false;
		 						}
		 						return false;
		 					}
		         	
		         });
		         
		         ImageView iv=(ImageView)findViewById(R.id.idbigpic);
		         // Every touch on the big picture is forwarded to the detector; returning true
		         // keeps the whole gesture coming so that flings are recognised.
		         iv.setOnTouchListener(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						mGestureDetector.onTouchEvent(event);
						return true;
					}
		        	 
		         });
		}
		
	}
	
	@Override
    public void onBackPressed(){
    	// While the gallery is visible, back hides it instead of leaving the activity.
    	LinearLayout glayout=(LinearLayout)findViewById(R.id.gallerylayout);
    	if(glayout.isShown())
    		glayout.setVisibility(View.INVISIBLE);
    	else
    		super.onBackPressed();
    }
    
    


	@Override
    public void onDestroy() {
        // Buffer and picture bitmaps are recycled and set to null when the activity is destroyed.
        releaseAllBmp();
        super.onDestroy();
    }
    
    private void releaseAllBmp(){
    		// contentView is null when the view was never built, so only media bitmaps are
    		// released then.
    		if(contentView!=null && contentView.bufferBmp!=null){
    			contentView.bufferBmp.recycle();
    			contentView.bufferBmp=null;
    		}
    	
    	
    	for(int i=0;i<medias.size();i++){
    		if(medias.get(i).mediabmp!=null){
    			medias.get(i).mediabmp.recycle();
    			medias.get(i).mediabmp=null;
    		}
    			
    	}
        
        System.gc();
    }
    

    /**
     * Characters in this set and in bottomset never force a line wrap in putParagraph, so they may
     * run past the line limit instead of starting a line.
     */
    public static HashSet<String> upset=new HashSet<String>();
    static{
    	upset.add("\"");
    	upset.add("'");
    	upset.add("“");
    	upset.add("”");
    }
    public static HashSet<String> bottomset=new HashSet<String>();
    static{
    	bottomset.add(",");
    	bottomset.add("，");
    	bottomset.add("。");
    	bottomset.add("？");
    	bottomset.add("!");
    	bottomset.add("！");
    	bottomset.add("?");
    	bottomset.add("、");
    }

	private Paint globalPaint;
	
	public static int dip2px(Context context, float dpValue) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		final float scale = dm.density;
		// Adding 0.5 rounds to nearest: 16 dp at density 2.625 gives 42 + 0.5 = 42.5, cast to
		// 42 px.
		return (int) (dpValue * scale + 0.5f);
    }
	
	
	
	
	/**
	 * mediatype 1 is a bitmap from assets and 2 is a raw video resource; any other name stays type
	 * 0 with zero size.
	 */
	class Media implements View.OnTouchListener {

		private int mediatype=0;
		private int mediawidth=0;
		private int mediaheight=0;
		private String path;
		
		private Bitmap mediabmp;

		private VideoView videoview;

		private Uri videourl;
		
		public ImageView videocontrol;

		/**
		 * For .mp4 a MediaPlayer is created only to read the video size and is then released. The
		 * VideoView is kept hidden until its play button is clicked.
		 */
		public Media(String onepath) {
			this.path=onepath;
			if(path.endsWith(".jpg")){
		          try {
					mediabmp=getBitmapFromAsset(path);
					mediatype=1;
					mediawidth=mediabmp.getWidth();
					mediaheight=mediabmp.getHeight();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if(path.endsWith(".mp4")){
				
				// "clip.mp4" becomes "clip", the name looked up as a raw resource.
				int indx=path.lastIndexOf('.');
				String fn=path;
				if(indx>0)fn=path.substring(0, indx);
				MediaPlayer mp=MediaPlayer.create(Content.this, getResources().getIdentifier(fn, "raw", getPackageName()));
				mediawidth=mp.getVideoWidth();
				mediaheight=mp.getVideoHeight();
				mp.release();
				mediatype=2;
				
				VideoView vv=new VideoView(Content.this); 
				videourl = Uri.parse("android.resource://"+getPackageName()+"/raw/"+fn); 
		        
				
		        vv.setVideoURI(videourl); 
		        vv.requestFocus(); 
		        vv.setOnTouchListener(this);
		        vv.setVisibility(View.GONE);
		        videoview=vv;
			}
			
	        
		}

		
		
		
		/**
		 * Touching the playing video on ACTION_UP stops it, hides it and brings back the play
		 * button. Other actions return true so that the up event is still delivered.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.d("","video window was touched!!");
			if(event.getAction()==MotionEvent.ACTION_UP){
				if(videoview.isPlaying()){
					videoview.stopPlayback();
					videoview.setVisibility(View.INVISIBLE);
					videocontrol.setVisibility(View.VISIBLE);
				}
				return false;
			}
			return true;
		}



		public int getheight() {
			return mediaheight;
		}

		public int getwidth() {
			return mediawidth;
		}

		/**
		 * Only images are painted into the buffer; videos appear through overlay views added in
		 * putMedia.
		 */
		public void draw(Canvas c, Rect r) {
			switch(mediatype){
			case 1:
				drawBmpMedia(c, r);
				break;
				
			}
		}

		private void drawBmpMedia(Canvas c, Rect r) {

			// This inset is written into the rect held in mediaRects and used for touch hit
			// testing. Example: a 300x200 rect gets a 15 px side gutter and a bottom trim of
			// 200*15/300 = 10 px.
			if(r.left==0){
				r.right=r.right-15;
				r.bottom=r.bottom-(r.height()*15/r.width());
			}
			else{
				r.left=r.left+15;
				r.bottom=r.bottom-(r.height()*15/r.width());
			}
			

			
			c.drawBitmap(mediabmp, new Rect(0,0,mediabmp.getWidth(),mediabmp.getHeight()), r,globalPaint);
		}
		
		
	}

	/**
	 * One laid-out item: style 1 is a media rect and style 2 is a single line of text.
	 */
	class DrawPiece{

		private int style=1;
		
		
		//media related
		private Rect rect;
		private Media media;
		
		//text related
		private int startx;
		private int starty;
		/**
		 * Spare width at the line end, spread evenly over the gaps between characters to justify
		 * the line.
		 */
		private int delta;
		private String text;
		private int lineheight;
		public DrawPiece(Rect rect, Media m) {
			this.style = 1;
			this.rect = rect;
			this.media=m;
		}
		public DrawPiece(int startx, int starty, int delta,
				String substring, int lineheight) {
			super();
			this.style = 2;
			this.startx = startx;
			this.starty = starty;
			this.delta = delta;
			this.text = substring;
			this.lineheight = lineheight;
		}
		public void draw(Canvas c) {
			switch(style){
			case 1:
				drawMedia(c,rect,media);
				break;
			case 2:
				drawText(c, startx, delta, starty,text,lineheight);
				break;
			}
		}
		/**
		 * Example: 5 characters with delta 20 give deltax 20/4 = 5, so character i moves right by
		 * 5*i px. The baseline is starty+lineheight, and curx advances by each glyph's bound right
		 * edge.
		 */
		private void drawText(Canvas c, int startx, int delta, int starty,
				String text, int lineheight) {
			
			int curx=startx;
			float deltax=0;
			if(text.length()>1)
				deltax=(float)delta/(text.length()-1);
			for(int i=0;i<text.length();i++){
				String subtext=text.substring(i, i+1);
				
				Rect r = new Rect();
				globalPaint.getTextBounds(subtext, 0, 1, r);
				int offy;
				if(upset.contains(subtext)){
					offy=0;
				}
				else if(bottomset.contains(subtext)){
					offy=lineheight-r.height();
				}
				else{
					offy=(lineheight-r.height())/2;
				}

				c.drawText(subtext, curx+i*deltax, starty+lineheight, globalPaint);
				curx+=r.right;
			}
		}
		private void drawMedia(Canvas c, Rect r, Media m) {
			m.draw(c,r);
		}
	}
	
	/**
	 * Layout runs once, on the first measure; later passes reuse bufferBmp.
	 */
	class ContentView extends View{
		
		private String cfgline;
		Bitmap bufferBmp=null;

		public ContentView(Context context, String path) {
			super(context);
			
			initTxtCnt(path);
	        
		}

		/**
		 * Indexes of the last placed media and paragraph, -1 before any. The last* copies detect a
		 * layout round that made no progress.
		 */
		private int currMedia=-1;
		private int lastMedia=-1;
		private int currParagraph=-1;
		private int lastParagraph=-1;
		private int widthSize=-1;
		/**
		 * Vertical gap added after each line, and below a full-width media in style 5.
		 */
		private int lineDelta=20;
		/**
		 * Right edge text may reach on the current line; a media on the right narrows it.
		 */
		private int curLineXLimit=-1;


		private ArrayList<String> paragraph=new ArrayList<String>();
		private ArrayList<DrawPiece> drawpieces=new ArrayList<DrawPiece>();


		
		@SuppressWarnings("resource")
		private void initTxtCnt(String url){
			BufferedReader in=null;
			
			String tmptxt="";
			try {
				
				
				// Each non-blank line, trimmed, becomes one paragraph. If the asset cannot be
				// opened the list stays empty.
				in=new BufferedReader(new InputStreamReader(getAssets().open(url),"gbk"));
				while((tmptxt=in.readLine())!=null){
					tmptxt=tmptxt.trim();
					if(tmptxt.length()>0)paragraph.add(tmptxt);
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(in!=null)
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			
		}
		
		


		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			widthSize=MeasureSpec.getSize(widthMeasureSpec);
			// widthSize is recorded on every pass, but layout only runs while no buffer exists.
			if(bufferBmp==null){
				curLineXLimit=widthSize;
				
				int height=this.getBufferHeight(widthSize, "0");
		        Log.d("","get height return "+height);
		        // Taller layouts show a long toast and are clamped, so the buffer stays within
		        // MAX_VIEW_HEIGHT.
		        if(height>MAX_VIEW_HEIGHT){
		        	Toast.makeText(Content.this, "渲染结果超出最大允许范围，可能不完整："+MAX_VIEW_HEIGHT+" "+height, Toast.LENGTH_LONG).show();
		        	height=MAX_VIEW_HEIGHT;
		        }
		        
		        initBuffer(widthSize, height, "0");
		        
			}
			
			// The view's height is the buffer's height, so it grows to fit the content up to the
			// cap.
			setMeasuredDimension(widthSize, bufferBmp.getHeight());
			
			
		}

		
		/**
		 * Layout cursor: curY is the top of the current line, curX the next character x,
		 * curLineBaseX the line start and thisLineHeight the tallest glyph so far.
		 */
		private int curY;
		private int thisLineHeight;
		private int curLineBaseX;
		private int curX;
		
		private void initBuffer(int widthSize, int areaHeight, String style) {
			Log.d("","initBuffer with "+widthSize+" "+areaHeight);
			
			// White background, then pieces are painted in the order layout added them.
			bufferBmp=Bitmap.createBitmap(widthSize, areaHeight, Bitmap.Config.ARGB_8888);
			Canvas c=new Canvas(bufferBmp);
			c.drawColor(Color.WHITE);
			for(int i=0;i<drawpieces.size();i++){
				DrawPiece p=drawpieces.get(i);
				p.draw(c);
			}
		}

		
		/**
		 * Each round first places media and then paragraphs until their progress rates balance,
		 * and ends once both lists are done. A round that places nothing shows an error toast and
		 * stops, so the outer loop cannot spin forever.
		 */
		private int getBufferHeight(int widthSize, String style) {
			while(true){
				lastMedia=currMedia;
				lastParagraph=currParagraph;

				while(needPutMedia()){
					putMedia();
				}
				while(needPutParagraph()){
					putParagraph();
				}
				
				if(mediaDone() && paragraphDone()){
					break;
				}
				if(lastMedia==currMedia && lastParagraph==currParagraph){
					Toast.makeText(Content.this, "error!!!!! "+currParagraph+" "+paragraph.size()+" "+currMedia+" "+medias.size(), Toast.LENGTH_LONG).show();
					break;
				}
			}
			// This flushes the last line so that its height is counted in the returned total, and
			// a last media that reaches further down extends the total to its bottom.
			newLine();
			if(mediaRects.size()>0 && curY<mediaRects.get(mediaRects.size()-1).bottom)curY=mediaRects.get(mediaRects.size()-1).bottom;
			return curY;
		}
		private boolean paragraphDone() {
			// True once the last paragraph has been placed; with an empty list it is true at once
			// (-1 >= -1).
			return currParagraph>=paragraph.size()-1;
		}
		private boolean mediaDone() {
			return currMedia>=medias.size()-1;
		}
		/**
		 * Wraps character by character. Example: limit 300, curX 290 and a glyph 16 wide give 306
		 * > 300, so the line so far is emitted with delta 300-290 = 10 and this character opens
		 * the next line.
		 */
		private void putParagraph() {
			
			currParagraph++;
			if(currParagraph>=paragraph.size()){
				return;
			}
			
			String paratext=paragraph.get(currParagraph);
			int linestart=0;
			for(int i=0;i<paratext.length();i++){
				String subtext=""+paratext.charAt(i);
				Rect ws=getWordSize(paratext.charAt(i));
				if(ws.height()>thisLineHeight)thisLineHeight=ws.height();
					
				if(curX+ws.left+ws.width()>curLineXLimit && !upset.contains(subtext) && !bottomset.contains(subtext)){
					//current word is out of current line, go next line
					drawpieces.add(new DrawPiece(curLineBaseX, curY, curLineXLimit-curX, paratext.substring(linestart, i), thisLineHeight));
					newLine();
					linestart=i;
					thisLineHeight=ws.height();
					// curX has been reset by newLine, so the wrapped character's width now counts
					// on the new line.
					curX+=ws.left+ws.width();
				}
				else{
					curX+=ws.left+ws.width();
				}
			}
			
			if(linestart<paratext.length()){
				// The last line of a paragraph gets delta 0, so it is left-aligned and not
				// stretched.
				drawpieces.add(new DrawPiece(curLineBaseX, curY, 0, paratext.substring(linestart, paratext.length()), thisLineHeight));
				newLine();
			}
			
			// An extra gap separates paragraphs, on top of the lineDelta added by newLine.
			curY+=paragraphDelta;
			
		}
		private int paragraphDelta=20;

		private Rect getWordSize(char c) {
			Rect r = new Rect();
			globalPaint.getTextBounds(""+c, 0, 1, r);
			return r;
		}


		
		
		
		/**
		 * Text and media are interleaved by progress ratio. No text goes out before the first
		 * media. Example with 2 media and 6 paragraphs: media 0 goes first (rate 0.5), then
		 * paragraphs until their rate reaches 0.5 (3 paragraphs), then media 1. Nothing goes
		 * out once the last paragraph is placed.
		 */
		private boolean needPutParagraph() {
			if(paragraphDone())return false;
			if(medias.size()<=0)return true;
			if(currMedia<0)return false;
			float mediarate=(float)(currMedia+1)/medias.size();
			float pararate=0;
			if(paragraph.size()>0)pararate=(float)(currParagraph+1)/paragraph.size();
			Log.d("","check para:"+mediarate+" "+pararate);
			if(mediarate>pararate)return true;
			return false;
		}
		
		
		
		
		private void putMedia() {
			currMedia++;
			if(currMedia<medias.size()){
				Media m=medias.get(currMedia);
				// Width is two thirds of the view, but an image never grows past its own width.
				// Example: view 900 gives 600; a 400x300 image stays 400 wide and 300 tall, while
				// a 1200x800 image becomes 600x400.
				int mywidth=widthSize*2/3;
				
				if(mywidth>m.getwidth() && m.mediatype==1)mywidth=m.getwidth();

				if(viewstyle==5)mywidth=widthSize;
				int myheight=m.getheight()*mywidth/m.getwidth();
				Log.d("","mywidth:"+mywidth+" "+myheight+" "+m.getwidth()+" "+m.getheight());
				

				// A partly filled line is closed first so the media starts on a fresh row, and the
				// media starts below the one before it so that the two never overlap.
				if(curX>curLineBaseX)newLine();
				if(mediaRects.size()>0 && curY<mediaRects.get(mediaRects.size()-1).bottom)curY=mediaRects.get(mediaRects.size()-1).bottom+lineDelta;
				Rect r;
				// Style 1 places media on the left with text to the right, and 2 on the right with
				// text to the left. Style 3 alternates starting on the left and 4 alternates
				// starting on the right. Style 5 is full width with text below; any other style
				// gets an empty rect.
				switch(viewstyle){
				case 1:
					curLineBaseX=mywidth;
					curLineXLimit=widthSize;
					curX=mywidth;
					r= new Rect(0,curY,mywidth,curY+myheight);
					break;
				case 2:
					curLineBaseX=0;
					curLineXLimit=widthSize-mywidth;
					curX=0;
					r= new Rect(widthSize-mywidth,curY,widthSize,curY+myheight);
					break;
				case 3:
					if(currMedia%2==0){
						curLineBaseX=mywidth;
						curLineXLimit=widthSize;
						curX=mywidth;
						r= new Rect(0,curY,mywidth,curY+myheight);
					}
					else{
						curLineBaseX=0;
						curLineXLimit=widthSize-mywidth;
						curX=0;
						r= new Rect(widthSize-mywidth,curY,widthSize,curY+myheight);
					}
					break;
				case 4:
					if(currMedia%2==0){
						curLineBaseX=0;
						curLineXLimit=widthSize-mywidth;
						curX=0;
						r= new Rect(widthSize-mywidth,curY,widthSize,curY+myheight);
					}
					else{
						curLineBaseX=mywidth;
						curLineXLimit=widthSize;
						curX=mywidth;
						r= new Rect(0,curY,mywidth,curY+myheight);
					}
					
					break;
				case 5:
					curLineBaseX=0;
					curLineXLimit=widthSize;
					curX=0;
					r= new Rect(0,curY,mywidth,curY+myheight);
					curY+=lineDelta+myheight;
					break;
				default:
					r= new Rect();
					break;
				}
				
				mediaRects.add(r);
				
				// The overlay uses the same 15 px inset as drawBmpMedia, shifted by the view's 20
				// px margins. Example: a 600x450 rect gives heightdelta 450*15/600 = 11, so the
				// overlay is 585x439 at left r.left+35.
				if(m.mediatype==2){
					

					// The parent is the RelativeLayout the view was added to in
					// checkAllMediaReady, so the overlay scrolls with the content.
					RelativeLayout rl=(RelativeLayout)this.getParent();

					int heightdelta=(r.height()*15/r.width());
					RelativeLayout.LayoutParams rp=new RelativeLayout.LayoutParams(r.width()-15, r.height()-heightdelta);
					rp.leftMargin=r.left+20+15;
					rp.topMargin=r.top+20;
		            
					Log.d("","video "+widthSize+" at "+r.left+" "+r.top+" "+r.width()+" "+r.height());

					m.videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
						@Override
						public void onPrepared(MediaPlayer player) {
							Log.d("","video report size:"+player.getVideoWidth()+" "+player.getVideoHeight());
						}});
					

					FrameLayout videoframe=new FrameLayout(Content.this);
					FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
					
					LinearLayout videolayout=new LinearLayout(Content.this);
					videolayout.setGravity(Gravity.CENTER);
					
					videolayout.addView(m.videoview, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
					videoframe.addView(videolayout,fp);
			        rl.addView(videoframe, rp);
					
					
					// The play button covers the video frame, and its tag carries the Media so the
					// click handler can find that media's VideoView and URI.
					ImageView iv=new ImageView(Content.this);
					m.videocontrol=iv;
					iv.setImageResource(R.drawable.play);
					iv.setTag(m);
					iv.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							Log.d("","I imageview was clicked!");
							
							v.setVisibility(View.GONE);
							
							Media m=(Media)v.getTag();
							VideoView v2=m.videoview;
							v2.setVisibility(View.VISIBLE);
							v2.setVideoURI(m.videourl);
							v2.requestFocus();
							v2.start();
						}
						
					});
					videoframe.addView(iv, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					
					
					
				}
				// A piece is added for videos too; Media.draw paints nothing for them.
				drawpieces.add(new DrawPiece(r, m));
			}
			
		}
		
		

		/**
		 * This mirrors needPutParagraph. Media is placed when its progress rate is at or below the
		 * paragraph rate, so the first media always comes first. With no paragraph the paragraph
		 * rate counts as 1, so every media is placed.
		 */
		private boolean needPutMedia() {
			if(medias.size()<=0)return false;
			if(currMedia<0)return true;
			float mediarate=(float)(currMedia+1)/medias.size();
			float pararate=1;
			if(paragraph.size()>0)pararate=(float)(currParagraph+1)/paragraph.size();
			Log.d("","check media:"+mediarate+" "+pararate);
			if(mediarate<=pararate)return true;
			return false;
		}

		
		
		/**
		 * Moves down by the tallest glyph plus lineDelta, then recomputes start and limit for the
		 * row at the new curY.
		 */
		private void newLine() {
			curY+=thisLineHeight+lineDelta;
			//calculate current baseX
			curLineBaseX=getCurLineBase();
			curX=curLineBaseX;
			thisLineHeight=0;
		}

		/**
		 * Only the first rect spanning curY counts. Example: rect (0,100,600,400) with curY 250
		 * gives base 600 and limit widthSize; a rect whose left is not 0 sets the limit to its
		 * left edge and leaves base 0.
		 */
		private int getCurLineBase() {

			//return the baseX of the line at curY, limiting the line by a media rect beside it
			int rst=0;
			curLineXLimit=widthSize;
			for(int i=0;i<mediaRects.size();i++){
				Rect r=mediaRects.get(i);
				if(r.top>curY || r.bottom<curY)continue;
				if(r.left==0){
					rst=r.right;
				}
				else{
					curLineXLimit=r.left;
				}
				break;
			}
			return rst;
		}

		@Override
		public void onDraw(Canvas c) {
			// Drawing copies the prebuilt buffer, so no layout work happens per frame.
			if(bufferBmp!=null)
				c.drawBitmap(bufferBmp, 0, 0, new Paint());
			
		}

	}
	
	/**
	 * Stays null until checkAllMediaReady builds the view; releaseAllBmp checks for that.
	 */
	private Content.ContentView contentView;



}
