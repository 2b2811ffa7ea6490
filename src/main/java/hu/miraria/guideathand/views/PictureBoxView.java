/*
 * Shows one picture in a grey rounded box at (10, 5), with a wrapped caption below it, a share
 * icon at its top right and, when voices are enabled, a voices icon under that. A video icon is
 * centred over the image when a video is set. setImage fixes the display size that onDraw's box,
 * caption width and image rectangle and onTouchEvent's hit areas all use, so until it gets a
 * bitmap that size is zero. Presses on the image or the share icon go to the single image click
 * listener.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import hu.miraria.guideathand_varmuzeum.R;

import config.AppConfig;

public class PictureBoxView extends View {
	
	/**
	 * Called both for presses on the image and for presses on the share icon.
	 */
	OnClickListener imageClickListener;
	
	boolean voicesEnabled = false;
	
	/**
	 * Hiding the title removes the caption, the share icon and the voices icon, and shrinks the
	 * box to the image.
	 */
	boolean titleHidden = false;
	
	public void setVoicesEnabled(boolean voicesEnabled) {
		this.voicesEnabled = voicesEnabled;
	}

	public PictureBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		imagePaint.setAntiAlias(true);
		imagePaint.setFilterBitmap(true);
		imagePaint.setDither(true);
		
		boxPaint = new Paint();
		boxPaint.setColor(Color.rgb(124, 130, 137));
		
		textPaint = new Paint();
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);
		textPaint.setDither(true);
		
		voicesIcon = BitmapFactory.decodeResource(getResources(), R.drawable.picturebox_voices);
		shareIcon = BitmapFactory.decodeResource(getResources(), R.drawable.picturebox_share);
	}

	Bitmap voicesIcon;
	Bitmap shareIcon;
	
	Paint imagePaint = new Paint();
	
	Paint boxPaint;
	
	Paint textPaint;
	
	String description;
	Bitmap bitmap;
	String video;
	
	float imageWidth,imageHeight;
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The caption wraps to the image width. Its height plus 6 dp makes the box taller, unless
		// the title is hidden.
		TextPaint tp = new TextPaint(textPaint);
		float tmargin = 5 * getResources().getDisplayMetrics().density;
		float corner = 4 * getResources().getDisplayMetrics().density;
		StaticLayout layout = new StaticLayout(description, tp, (int)imageWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
		
		
		float extraHeight = layout.getHeight() + 6 * getResources().getDisplayMetrics().density ; 
		if(titleHidden) extraHeight = 0;
		
		canvas.save();	
		// The box is the image plus a tmargin border on each side, plus the caption area below it.
		canvas.drawRoundRect(new RectF(10, 5, 10 + tmargin * 2 + imageWidth, 5 + tmargin * 2   + imageHeight + extraHeight) , corner, corner, boxPaint);
		
		if(!titleHidden)
			canvas.drawBitmap(shareIcon, 10 + imageWidth, 5, imagePaint);
		if(voicesEnabled)
			if(!titleHidden)
				canvas.drawBitmap(voicesIcon, 10 + imageWidth, 5 + shareIcon.getHeight() + 2, imagePaint);
		
		
		// Moves the caption below the image and its top margin before the layout is drawn; the
		// restore undoes this before the image is drawn.
		canvas.translate(10 + tmargin, imageHeight + 14 + 6 * getResources().getDisplayMetrics().density);
		if(!titleHidden)
			layout.draw(canvas);
		
		canvas.restore();
		
		// The box and caption are drawn even without a bitmap; only the image and the video icon
		// are skipped.
		if(bitmap == null) return;
		
		// The whole bitmap is scaled into the box's inner rectangle, inset by tmargin from its
		// corner.
		canvas.drawBitmap(bitmap,new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()),new RectF(10 + tmargin,5 + tmargin ,10 + tmargin+imageWidth,5 + tmargin + imageHeight), imagePaint);
	
		// video marker in the middle of the image
		if(video != null) {
			// The icon is centred within the box and then shifted by the box's origin at 10, 5.
			float boxWidth = imageWidth + tmargin * 2;
			float boxHeight = tmargin * 2 + imageHeight;
			// A 210 px box and a 50 px icon give x = 80 + 10 = 90.
			AppConfig.videoIcon.draw(canvas,(boxWidth - AppConfig.videoIcon.getWidth()) / 2 + 10, (boxHeight - AppConfig.videoIcon.getHeight()) / 2 + 5, imagePaint);
		}
			
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a press is handled. Inside the image rectangle or the share icon area, the listener
		// is called and the event consumed; with no listener, or elsewhere, the default View
		// handling runs.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			
			if(event.getX()>15 && event.getX()<15 + imageWidth && event.getY() > 10 && event.getY() < 10 + imageHeight) {
				if(imageClickListener!=null) {
					imageClickListener.onClick(this);
					return true;
				}
			}
			if(event.getX()>15 + imageWidth && event.getY() > 5 && event.getX()<15 + imageWidth + shareIcon.getWidth() && event.getY() < 5 + shareIcon.getHeight()) {
				if(imageClickListener!=null) {
					imageClickListener.onClick(this);
					return true;
				}
			}
						
		}
		return super.onTouchEvent(event);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Landscape images get two thirds of the screen width, and others half the screen height,
	 * keeping the aspect ratio; the density cap below then limits each side. At density 1 on a
	 * 1080 px wide screen, an 800×600 image gives 720×540. A 300×200 image first gives 720×480,
	 * then is capped to 300×200.
	 */
	public void setImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		if(bitmap == null) return;
		if(bitmap.getWidth() > bitmap.getHeight()) {
			imageWidth = getResources().getDisplayMetrics().widthPixels / 3.0f * 2.0f;
			imageHeight = bitmap.getHeight() * (imageWidth / bitmap.getWidth());
		}
		else {
			imageHeight = getResources().getDisplayMetrics().heightPixels / 2.0f;
			imageWidth = bitmap.getWidth() * (imageHeight / bitmap.getHeight());
		}
		
		// never scale the image above its density-scaled size
		if(bitmap.getWidth() * getResources().getDisplayMetrics().density < imageWidth)
		imageWidth = bitmap.getWidth() * getResources().getDisplayMetrics().density;
		
		if(bitmap.getHeight() * getResources().getDisplayMetrics().density < imageHeight)
		imageHeight = bitmap.getHeight() * getResources().getDisplayMetrics().density;
	}

	public void setImageClickListener(OnClickListener onClickListener) {
		this.imageClickListener = onClickListener;
	}

	public void setTitleHidden(boolean titleHidden) {
		this.titleHidden = titleHidden;
	}
	
	public void setVideo(String video) {
		this.video = video;
	}
}
