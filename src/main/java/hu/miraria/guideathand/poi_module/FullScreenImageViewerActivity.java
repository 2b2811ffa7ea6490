/*
 * Shows a black full-screen ImageView built in code, with the file from the img_file_path extra
 * decoded into it.
 */
package hu.miraria.guideathand.poi_module;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.WindowManager;
import android.widget.ImageView;

import hu.miraria.guideathand.GAHActivity;

/**
 * Shows the image file of the img_file_path extra over the whole screen.
 */
public class FullScreenImageViewerActivity extends GAHActivity {

	@Override
	protected void setupLayout() {
		// Set on the window before the content view is attached.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The file is decoded at full size without sampling. decodeFile returns null for a missing
		// or undecodable file, which leaves the screen black.
		imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("img_file_path")));
		setContentView(imageView);
	}
}
