/*
 * Draws the pixels of a BitmapWrapper stretched to fill the whole view; nothing is drawn until
 * setImageBitmap supplies a wrapper.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.web.BitmapRecycler;

import imaging.BitmapWrapper;

public class ManagedImageView extends View {

	Paint imagePaint = new Paint();
	BitmapWrapper wrapper;
	
	public ManagedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imagePaint.setAntiAlias(true);
		imagePaint.setFilterBitmap(true);
		imagePaint.setDither(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if(wrapper == null) return;
		try {
			
			Bitmap image ;
				
				
			// Each frame builds a new ARGB_8888 bitmap from the wrapper's pixel array, scales it
			// to the view's bounds and passes it to BitmapRecycler right after drawing.
			image = Bitmap.createBitmap(wrapper.getPixels() , wrapper.getWidth() , wrapper.getHeight(), Bitmap.Config.ARGB_8888);
			
			canvas.drawBitmap(image, new Rect(0,0,image.getWidth(),image.getHeight()), new Rect(0,0,getWidth(),getHeight()), imagePaint);
			
			BitmapRecycler.recycle(image);
		}
		catch(Exception e) {
			// On any exception the stack trace is printed and the frame has no image.
			e.printStackTrace();
		}
			
	}

	public void setImageBitmap(BitmapWrapper wrapper) {
		this.wrapper = wrapper;
	}
	
}
