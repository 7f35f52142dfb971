/*
 * Shows the files of the app's external Pictures folder as a grid of thumbnails. The adapter
 * decodes each file at reduced size when its cell is drawn. A tap passes that file's path under
 * the extra "filename" to FullScreen. The photos array is read once in onCreate and shared by the
 * adapter and the click listener, so a position means the same file in both.
 */
package com.talreria.core;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

/**
 * Shows the photos of the app's photo folder as thumbnails; choosing one opens it in FullScreen.
 */
public class ImageThumbnailsActivity extends BaseAppActivity {

	private File[] photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_thumbnails);

		// getExternalFilesDir or listFiles can return null, for example when storage is
		// unavailable, and the sort below then throws NullPointerException.
		photos = getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		// Files compare by path name, so thumbnails appear in alphabetical order.
		Arrays.sort(photos);

		GridView grid = (GridView) findViewById(R.id.thumbnails);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return photos.length;
			}

			public Object getItem(int position) {
				return photos[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell is reused as it is, and only its bitmap is replaced.
				ImageView thumbnail = convertView == null ? new ImageView(ImageThumbnailsActivity.this) : (ImageView) convertView;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 8 keeps every eighth pixel each way: a 4000×3000 photo decodes
				// to 500×375, one sixty-fourth of the pixels.
				options.inSampleSize = 8;
				thumbnail.setImageBitmap(BitmapFactory.decodeFile(photos[position].getPath(), options));
				return thumbnail;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent fullScreen = new Intent(ImageThumbnailsActivity.this, FullScreen.class);
				fullScreen.putExtra("filename", photos[position].getPath());
				startActivity(fullScreen);
			}
		});
	}
}
