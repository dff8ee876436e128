/*
 * Builds the table of contents from the chap= lines of root.txt. Each line is split on commas into
 * a text asset, a title and further fields. initToc turns each line into a map holding the raw
 * config line, the title, a preview taken from the text's first line and the first .jpg bitmap,
 * and appends it to toc. Only after the scan does it attach the adapter. The adapter and the click
 * handler both index toc by list position, and a click passes that row's config line to Content.
 */
package net.belvirel.omsdcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Toc extends Activity {
	/**
	 * Each map has the keys cfgline, title and info. It has img only when the chapter lists a .jpg
	 * after its third field.
	 */
	private List<HashMap<String, Object>> toc= new ArrayList<HashMap<String, Object>>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toc);
		System.gc();
		initToc();
	}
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
	    Bitmap bitmap = BitmapFactory.decodeStream(istr);
	    istr.close();
	    return bitmap;
	 }
	// Alternates between the two row layouts for even and odd positions
	class TocSimpleAdapter extends SimpleAdapter {
        private LayoutInflater mInflater;
        public TocSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to); 
            mInflater = LayoutInflater.from(Toc.this);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view=null;
            if (convertView == null) {
            	// A new row uses toclist_row for even positions and toclist_row1 for odd ones.
            	if(position%2==0)
            		view = mInflater.inflate(R.layout.toclist_row, parent, false);
            	else
            		view = mInflater.inflate(R.layout.toclist_row1, parent, false);
            } else {
                LinearLayout ll=(LinearLayout)convertView;
                // A recycled view is reused only for even positions whose first child is an
                // ImageView. Odd positions always inflate a fresh row.
                if(ll.getChildAt(0) instanceof ImageView&&position%2==0)
                	view=convertView;
                else{
                	if(position%2==0)
                		view = mInflater.inflate(R.layout.toclist_row, parent, false);
                	else
                		view = mInflater.inflate(R.layout.toclist_row1, parent, false);
                }
            }
            ImageView image=(ImageView) view.findViewById(R.id.img);
            // This may be null when the chapter lists no picture.
            Bitmap bmp=(Bitmap) toc.get(position).get("img");
            image.setImageBitmap(bmp);
            image.getLayoutParams().width=parent.getWidth()/2;
            // The image takes half the list width and keeps the bitmap's aspect ratio. A 720-pixel
            // list and a 400x300 bitmap give 360x270. Multiplying before dividing keeps integer
            // precision. A chapter with no picture gets height 0.
            image.getLayoutParams().height=bmp==null?0:image.getLayoutParams().width*bmp.getHeight()/bmp.getWidth();
            TextView title=(TextView) view.findViewById(R.id.title);
            title.setText((String) toc.get(position).get("title"));
            TextView info=(TextView) view.findViewById(R.id.info);
            info.setText((String) toc.get(position).get("info"));
            ImageView hint=(ImageView) view.findViewById(R.id.idvideohint);
            // indexOf gives -1 when absent. So "c.txt,Intro,x,clip.mp4" shows the video hint,
            // while a config line with no ".mp4" hides it and frees its space.
            if(((String) toc.get(position).get("cfgline")).indexOf(".mp4")>0)
            	hint.setVisibility(View.VISIBLE);
            else
            	hint.setVisibility(View.GONE);
            return view;
        }
    }
	private void initToc() {
		BufferedReader br=null;
		try {
			br = new BufferedReader(new InputStreamReader(getAssets().open("root.txt"),"gbk"));
	         
	         String line;
	         while((line=br.readLine())!=null){
	        	 line=removeComment(line);
	        	 
	        	 // "chap=ch1.txt,Intro,x,pic.jpg" gives params ch1.txt, Intro, x and pic.jpg.
	        	 // Lines with fewer than three fields are skipped. The third field is not read
	        	 // here and only travels on inside cfgline.
	        	 if(line.startsWith("chap=")){
	        		 String cntline=line.substring(5).trim();
	        		 String[] params=cntline.split(",");
	        		 if(params.length>=3){
	        			 HashMap<String,Object >map=new HashMap<String,Object>();
	        			 map.put("cfgline", cntline);
		        		 map.put("title", params[1]);
		        		 String firstline=readFirstLineOf(params[0]);
		        		 // A 45-character first line becomes its first 40 characters plus "……".
		        		 if(firstline.length()>40)firstline=firstline.substring(0,40)+"……";
		        		 map.put("info", firstline);
		        		 // Only fields from index 3 on are searched, and the first one ending in
		        		 // .jpg is decoded now, so every chapter picture is loaded before the list
		        		 // appears.
		        		 for(int i=3;i<params.length;i++)
		        			 if(params[i].endsWith(".jpg")){
		        				 // If this asset cannot be opened, the IOException ends the scan
		        				 // and initToc returns before the list gets an adapter.
		        				 map.put("img", getBitmapFromAsset(params[i]));
		        				 break;
		        			 }
		        		 toc.add(map);
	        		 }
	        	 }
	         }
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally{
			try {  
            br.close();  
        } catch (Exception e) {  
            e.printStackTrace();  
            return;
        }
		}
		ListView toclist=(ListView)findViewById(R.id.idtoclist);
		// The from/to arrays reach SimpleAdapter, but TocSimpleAdapter.getView binds every field
		// itself from toc.
		SimpleAdapter adapter=new TocSimpleAdapter(this,
				toc,R.layout.toclist_row,
				new String[] { "title", "info", "img" },
				new int[] { R.id.title, R.id.info,
						R.id.img });
		toclist.setAdapter(adapter);
		toclist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeToContent(position);
			}
		});
	}
	protected void changeToContent(int position) {
		Intent i = new Intent(this, Content.class);
		 // The position maps straight to toc because toc is the adapter's data.
		 i.putExtra("cfgline", (String)toc.get(position).get("cfgline"));
	    // Toc is not finished, so Back from Content returns to this list.
	    startActivity(i);
	}
	private String readFirstLineOf(String strName) {
		String firstline="";
		BufferedReader br=null;
		try {
			br = new BufferedReader(new InputStreamReader(getAssets().open(strName),"gbk"));
	        firstline=br.readLine();
	        if(firstline==null)
	        	firstline="";
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {  
	            br.close();  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	            return firstline;
	        }
		}
		return firstline;
	}
}
