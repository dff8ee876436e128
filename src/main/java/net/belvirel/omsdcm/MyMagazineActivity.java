/*
 * Shows a magazine cover built from the asset root.txt, read as GBK text. onCreate calls readroot,
 * which fills the title, version, date and cover-type fields from key=value lines. initCover then
 * fills and places the title block and loads a cover image that matches the screen orientation, so
 * readroot must run first. Tapping the cover opens Toc and closes this activity.
 */
package net.belvirel.omsdcm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MyMagazineActivity extends Activity {
	private String title;
	private String version;
	private String date;
	/**
	 * The default "0" hides the title block when root.txt has no cover= line or cannot be read.
	 */
	private String covertype="0";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		readroot();
		initCover();
	}
	// Reads the cover settings from root.txt
	private void readroot()
	{
		BufferedReader br=null;
		try {
			br = new BufferedReader(new InputStreamReader(getAssets().open("root.txt"),"gbk"));
	         
	         String line;
	         while((line=br.readLine())!=null){
	        	 // Comments are stripped before matching, so "title=Spring # draft" gives "Spring
	        	 // " with its trailing space; only the cover value is trimmed.
	        	 line=removeComment(line);
	        	 // Keys count only at the start of a line, and a repeated key overwrites the
	        	 // earlier value.
	        	 if(line.startsWith("cover="))
	        		 covertype=line.substring(6).trim();
	        	 else if(line.startsWith("title="))
	           	 title=line.substring(6);
	        	 else if(line.startsWith("version="))
	        		 version=line.substring(8);
	        	 else if(line.startsWith("date="))
	        		 date=line.substring(5);
	         }
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {  
                br.close();  
            } catch (Exception e) {  
                e.printStackTrace();  
                return;
            }
		}
	}
	// Cuts the line off at the first '#'
    private String  removeComment(String line) {
        for(int i=0;i<line.length();i++){
       	 if(line.charAt(i)=='#'){
       		 line=line.substring(0,i);
       		 break;
       	 }
        }
        return line;
	}
	private Bitmap getBitmapFromAsset(String strName) throws IOException {
	    AssetManager assetManager = getAssets();
	    InputStream istr = assetManager.open(strName);
	    // BitmapFactory.decodeStream returns null rather than throwing when the bytes are not an
	    // image.
	    Bitmap bitmap = BitmapFactory.decodeStream(istr);
	    istr.close();
	    return bitmap;
	}
	private void initCover() {
		LinearLayout titlelayout=(LinearLayout)findViewById(R.id.idtitlelayout);
		LinearLayout sublayout=(LinearLayout)findViewById(R.id.idsubtitle);
		// INVISIBLE keeps the block's space in the layout. Values other than "0" to "5" show the
		// text but leave the gravity as the layout file sets it.
		if(covertype.equals("0"))
			titlelayout.setVisibility(View.INVISIBLE);
		else{
			TextView tvtitle=(TextView)findViewById(R.id.idtitle);
			TextView tvversion=(TextView)findViewById(R.id.idversion);
			TextView tvdate=(TextView)findViewById(R.id.iddate);
			tvtitle.setText(title);
			tvversion.setText(version);
			tvdate.setText(date);
			// "1" and "2" pin the title to the top left or top right, "3" centres it, and "4" and
			// "5" put it at the bottom left or bottom right.
			if(covertype.equals("1")){
				titlelayout.setGravity(Gravity.LEFT|Gravity.TOP);
				sublayout.setGravity(Gravity.LEFT);
			}
			else if(covertype.equals("2")){
				titlelayout.setGravity(Gravity.RIGHT|Gravity.TOP);
				sublayout.setGravity(Gravity.RIGHT);
			}
			else if(covertype.equals("3")){
				titlelayout.setGravity(Gravity.CENTER);
				sublayout.setGravity(Gravity.CENTER);
			}
			else if(covertype.equals("4")){
				titlelayout.setGravity(Gravity.LEFT|Gravity.BOTTOM);
				sublayout.setGravity(Gravity.LEFT);
			}
			else if(covertype.equals("5")){
				titlelayout.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
				sublayout.setGravity(Gravity.RIGHT);
			}
		}
		ImageView cover=(ImageView)findViewById(R.id.idcoverjpg);
		cover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeToToc();
				
			}
		});
		  // Landscape loads coverl.jpg and portrait loads coverp.jpg. A missing file only shows a
		  // toast, and the cover view stays empty.
		  if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {//横屏
			  try {
				cover.setImageBitmap(getBitmapFromAsset("coverl.jpg"));
			} catch (IOException e) {
				Toast.makeText(this, "coverl not found!", Toast.LENGTH_LONG).show();
			}
		  } else {
			  try {
					cover.setImageBitmap(getBitmapFromAsset("coverp.jpg"));
				} catch (IOException e) {
					Toast.makeText(this, "coverp not found!", Toast.LENGTH_LONG).show();
				}
		  }
	}
	protected void changeToToc() {
		Intent i = new Intent(this, Toc.class);
	    startActivity(i);
		// Finishing here means Back from the contents does not return to the cover.
		finish();
	}
}
