/*
 * Shows the details of one sky object named in the "objectDetails" extra. It first sizes its
 * window from the display metrics, then splits the extra into lines. One line means a
 * constellation; three or four lines mean another object, given as name, RA, DEC and an optional
 * distance. The name becomes an asset file whose text, split on "***" lines, must give four parts:
 * title, image file or "NA", image source and description. Any other shape closes the activity,
 * and readFromfile supplies that text.
 */
package net.telrozo.star;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DetailActivity extends Activity {
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


		// Set up the user interface
		setContentView(R.layout.activity_detail);


		Intent intent=getIntent();

		// isSearch must be present, since equals on a null extra throws a NullPointerException.
		String isSearch=intent.getStringExtra("isSearch");

		// Adjust the size of the activity according to the device being used
		DisplayMetrics dm = getResources().getDisplayMetrics();
		android.view.WindowManager.LayoutParams params = 
				getWindow().getAttributes(); 
		// The window sits 22 dp from the left and 88 dp from the top and is 44 dp narrower than
		// the screen. With density 2 and width 1080, x is 44 and width is 992.
		params.x=(int)(22 * dm.density);
		params.width=(int)(dm.widthPixels - 44 * dm.density); 
		params.y=(int)(88 * dm.density); 
		// "No" leaves 165 dp off the screen height and any other value leaves 215 dp. With density
		// 2 and height 1920, that gives 1590 or 1490 pixels.
		if (isSearch.equals("No"))
			params.height=(int)(dm.heightPixels - 165 * dm.density); 
		else
			params.height=(int)(dm.heightPixels - 215 * dm.density); 
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.TOP | Gravity.LEFT);


		String infoData=intent.getStringExtra("objectDetails");

		// Every "**" becomes a degree sign before the split, so "12**30'" shows as "12°30'".
		String newInfoData=infoData.replace("**", "°");
		String[] infoDataArray=newInfoData.split("\\n");

		// A constellation has no coordinates, so the RA, DEC and distance rows are collapsed to
		// zero height.
		if (infoDataArray.length==1){ //constellation
			TextView objectRA=(TextView)findViewById(R.id.objectRA);
			TextView objectDEC=(TextView)findViewById(R.id.objectDEC);
			TextView objectDistance=(TextView)findViewById(R.id.objectDistance);
			objectRA.setHeight(0);
			objectDEC.setHeight(0);
			objectDistance.setHeight(0);

			String objectFileNameString=infoDataArray[0];
			// Spaces become underscores, so "A B" reads details/constellations/A_B_detail.txt.
			String objectFileName=objectFileNameString.replace(" ", "_");
			objectFileName=objectFileName+"_detail.txt";

			// read content from the file
			String detailContent=readFromfile("details/constellations/"+objectFileName,this);
			// The split is on a line holding only "***". A missing file reads as an empty string,
			// which gives one part and so ends in finish().
			String[] detailContentArray=detailContent.split("\\n\\*\\*\\*\\n");
			if (detailContentArray.length!=4){
				finish();
			} else{
				TextView objectName=(TextView)findViewById(R.id.objectName);
				ImageView objectImage=(ImageView)findViewById(R.id.objectImage);
				TextView objectImageSource=(TextView)findViewById(R.id.objectImageSource);
				TextView objectDescription=(TextView)findViewById(R.id.objectDescription);

				objectName.setText(detailContentArray[0]);
				objectDescription.setText(detailContentArray[3]);

				// "NA" hides the image source row and drops the description's top padding so no
				// gap is left.
				if (detailContentArray[1].equals("NA")){ // no image available
					objectImageSource.setHeight(0);
					int paddingLeft=objectDescription.getPaddingLeft();
					int paddingRight=objectDescription.getPaddingRight();
					int paddingBottom=objectDescription.getPaddingBottom();
					objectDescription.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
				} else{
					Bitmap bmp;
					// Try-with-resources closes the stream. A missing or unreadable image is
					// ignored, yet the source text below is still set.
					try(InputStream imageStream = getAssets().open("details/constellations/"+detailContentArray[1])){
						bmp = BitmapFactory.decodeStream(imageStream);
						objectImage.setImageBitmap(bmp);
					}catch(Exception e){
						// in case there is no such image in the assets directory
					}
					objectImageSource.setText(detailContentArray[2]);
				}
			}
		}
		else if (infoDataArray.length==3 || infoDataArray.length==4){ // not a constellation
			TextView objectRA=(TextView)findViewById(R.id.objectRA);
			TextView objectDEC=(TextView)findViewById(R.id.objectDEC);
			TextView objectDistance=(TextView)findViewById(R.id.objectDistance);
			objectRA.setText(infoDataArray[1]);
			objectDEC.setText(infoDataArray[2]);
			if (infoDataArray.length==4)
				objectDistance.setText(infoDataArray[3]);
			// Three lines carry no distance, so that row is collapsed.
			if (infoDataArray.length==3)
				objectDistance.setHeight(0);

			String objectFileNameString=infoDataArray[0];
			// Slashes would act as directory separators in the asset path, so "A/B" becomes
			// details/A_B_detail.txt; spaces are kept here.
			String objectFileName=objectFileNameString.replace("/", "_");
			objectFileName=objectFileName+"_detail.txt";

			// read content from the file
			String detailContent=readFromfile("details/"+objectFileName,this);
			String[] detailContentArray=detailContent.split("\\n\\*\\*\\*\\n");
			if (detailContentArray.length!=4){
				finish();
			} else{
				TextView objectName=(TextView)findViewById(R.id.objectName);
				ImageView objectImage=(ImageView)findViewById(R.id.objectImage);
				TextView objectImageSource=(TextView)findViewById(R.id.objectImageSource);
				TextView objectDescription=(TextView)findViewById(R.id.objectDescription);

				objectName.setText(detailContentArray[0]);
				objectDescription.setText(detailContentArray[3]);

				if (detailContentArray[1].equals("NA")){
					objectImageSource.setHeight(0);
					int paddingLeft=objectDescription.getPaddingLeft();
					int paddingRight=objectDescription.getPaddingRight();
					int paddingBottom=objectDescription.getPaddingBottom();
					objectDescription.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
				} else{
					Bitmap bmp;
					try(InputStream imageStream = getAssets().open("details/"+detailContentArray[1])){
						bmp=BitmapFactory.decodeStream(imageStream);
						objectImage.setImageBitmap(bmp);
					}catch(Exception e){
						// in case there is no such image in the assets directory
					}
					objectImageSource.setText(detailContentArray[2]);
				}
			}

		}
		else{
			// Any other line count, such as two or five, closes the activity.
			finish();
		}


	}

	// To read content from files
	private String readFromfile(String fileName, Context context) {
		// Each line is appended with "\n", so the result ends with a newline even if the file does
		// not. On any exception the text read so far is returned, which may be empty. Closing the
		// BufferedReader also closes the reader and asset stream it wraps.
		StringBuilder returnString = new StringBuilder();
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			isr = new InputStreamReader(context.getAssets().open(fileName));
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				returnString.append(line + "\n");
			}
		} catch (Exception e) {
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e2) {
			}
		}
		return returnString.toString();
	}




}
