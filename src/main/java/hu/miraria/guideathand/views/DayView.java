/*
 * Draws a scrollable day timeline. Each day registered with addDay gets one or more rows of event
 * boxes, which addEvent fills so that events in one row don't overlap. All positions come from
 * scrollX (the x of midnight) and scrollY (a vertical offset of zero or less), and scrolling is
 * clamped to bounds derived from the earliest start, the latest end and the row count. onDraw
 * paints the rows first, then the fixed day label column, the hour header, the optional now marker
 * and a red centre line, so later layers cover earlier ones. Drags scroll the view, and short taps
 * go to the listener of a day or of an event.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hu.miraria.guideathand_varmuzeum.R;

import schedule.CalendarEvent;

import imaging.BitmapWrapper;

public class DayView extends View {

	/**
	 * Sizes are given in dp and multiplied by the display density, so at density 2 the header is
	 * 60 px, a row 100 px and the label column 150 px.
	 */
	final float density = getResources().getDisplayMetrics().density;
	final int headerHeight = (int)(30 * density);
	final int rowHeight = (int)(50 * density);
	final int labelWidth = (int)(75 * density);
	
	/**
	 * Horizontal scale of 200 dp per hour: at density 2 a minute is 400 / 60 ≈ 6.67 px. setScale
	 * changes it.
	 */
	float pixelsPerMinute = (200 * density) / 60;
	/**
	 * Integer.MAX_VALUE marks that no position has been chosen yet; the first onDraw replaces it
	 * with one centred on the current time.
	 */
	float scrollX = Integer.MAX_VALUE;
	float scrollY;
	
	/**
	 * scrollBy keeps scrollX between these bounds. onDraw sets minScrollX on every frame, and
	 * addEvent and setScale set maxScrollX.
	 */
	float minScrollX, maxScrollX = -1440 * pixelsPerMinute;
	float minScrollY;
	
	/**
	 * The down point decides whether a gesture is a tap; the last touch point is where the next
	 * drag step is measured from.
	 */
	float downX,downY;
	float lastTouchX,lastTouchY;
	boolean dragging;
	
	/**
	 * Per day id, a list of rows in drawing order; each row holds events that did not overlap when
	 * addEvent placed them.
	 */
	Map<Integer, List<List<CalendarEvent>>> eventsByDay = new HashMap<Integer, List<List<CalendarEvent>>>();
	/**
	 * Each entry holds the label and the icon passed to addDay; only the label is drawn.
	 */
	Map<Integer, String[]> dayTitles = new HashMap<Integer, String[]>();
	Map<Integer, OnClickListener> dayClickListeners = new HashMap<Integer, OnClickListener>();
	/**
	 * Days in the order addDay was called. Drawing, labels and tap hit tests all walk this list,
	 * so it sets the vertical order.
	 */
	List<Integer> dayIds = new ArrayList<Integer>();
			
	/**
	 * Minutes since midnight. The starting values 1440 and 0 mean that no event has been added,
	 * which setScale checks.
	 */
	int earliestMinute = 24*60, latestMinute = 0;
	/**
	 * Zero means no event yet, which onDraw treats as a full 24-hour scroll range.
	 */
	float lastEventOffset;
	
	/**
	 * Minus the whole content height, the header plus one rowHeight per row; onDraw adds the view
	 * height to get minScrollY.
	 */
	float contentHeightOffset = -headerHeight;
	
	boolean showNowLine = false;
	int nowMinute;
	String nowText;
	
	public DayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The clock is read only here, so the now marker keeps the construction time; 09:05 gives
		// nowMinute 545 and nowText "09:05".
		Calendar c = Calendar.getInstance();
		nowMinute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		nowText = twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(getResources().getColor(R.color.listViewBG));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setFilterBitmap(true);
		backgroundPaint.setDither(true);
		
		whiteHourPaint = new Paint();
		whiteHourPaint.setTextSize(20 * density);
		whiteHourPaint.setColor(Color.WHITE);
		whiteHourPaint.setAntiAlias(true);
		whiteHourPaint.setFilterBitmap(true);
		whiteHourPaint.setDither(true);
		
		nowTextPaint = new Paint();
		nowTextPaint.setTextSize(20 * density);
		nowTextPaint.setColor(Color.BLACK);
		nowTextPaint.setAntiAlias(true);
		nowTextPaint.setFilterBitmap(true);
		nowTextPaint.setDither(true);
		
		greyTickPaint = new Paint();
		greyTickPaint.setTextSize(10 * density);
		greyTickPaint.setColor(Color.GRAY);
		greyTickPaint.setAntiAlias(true);
		greyTickPaint.setFilterBitmap(true);
		greyTickPaint.setDither(true);
		
		eventFillPaint = new Paint();
		eventFillPaint.setColor(Color.WHITE);
		eventFillPaint.setAntiAlias(true);
		eventFillPaint.setFilterBitmap(true);
		eventFillPaint.setDither(true);
		
		eventStrokePaint = new Paint();
		eventStrokePaint.setColor(Color.BLACK);
		eventStrokePaint.setStyle(Paint.Style.STROKE);
		eventStrokePaint.setAntiAlias(true);
		eventStrokePaint.setFilterBitmap(true);
		eventStrokePaint.setDither(true);
		
		boldTitlePaint = new Paint();
		boldTitlePaint.setTextSize(14 * density);
		boldTitlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		boldTitlePaint.setColor(Color.BLACK);
		boldTitlePaint.setAntiAlias(true);
		boldTitlePaint.setFilterBitmap(true);
		boldTitlePaint.setDither(true);
		
		boldGreyTimePaint = new Paint();
		boldGreyTimePaint.setTextSize(14 * density);
		boldGreyTimePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		boldGreyTimePaint.setColor(Color.GRAY);
		boldGreyTimePaint.setAntiAlias(true);
		boldGreyTimePaint.setFilterBitmap(true);
		boldGreyTimePaint.setDither(true);
		

		timePaint = new Paint();
		timePaint.setTextSize(14 * density);
		timePaint.setColor(Color.BLACK);
		timePaint.setAntiAlias(true);
		timePaint.setFilterBitmap(true);
		timePaint.setDither(true);
		
		greyTextPaint = new Paint();
		greyTextPaint.setTextSize(14 * density);
		greyTextPaint.setColor(Color.GRAY);
		greyTextPaint.setAntiAlias(true);
		greyTextPaint.setFilterBitmap(true);
		greyTextPaint.setDither(true);
		
		labelPaint = new Paint();
		labelPaint.setTextSize(10 * density);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		labelPaint.setAntiAlias(true);
		labelPaint.setFilterBitmap(true);
		labelPaint.setDither(true);
		
		midlineNowPaint = new Paint();
		midlineNowPaint.setColor(Color.RED);
		midlineNowPaint.setStrokeWidth(2);
		
		nowLinePaint = new Paint();
		nowLinePaint.setColor(Color.YELLOW);
		nowLinePaint.setStrokeWidth(2);
	}

	/**
	 * Paints shared by all drawing, each set up in the constructor.
	 */
	Paint boldTitlePaint,timePaint,greyTextPaint,eventStrokePaint,eventFillPaint,nowTextPaint,whiteHourPaint,backgroundPaint,greyTickPaint,boldGreyTimePaint,labelPaint,midlineNowPaint,nowLinePaint;
	
	/**
	 * Draws one row at top, measured from the content top before scrollY. Each event gets a white,
	 * outlined box from its start minute to its end minute, and its contents are clipped 4 px
	 * inside the sides. Events longer than an hour show their image first. Then the title and time
	 * are repeated along the box, the first copy black and later copies grey, or, if not one copy
	 * fits, the title is shortened.
	 */
	private void drawEvents(Canvas c, int top, List<CalendarEvent> events) {
		for(CalendarEvent ev:events) {
			// 10:30 gives 630, so the box starts at scrollX + 630 * pixelsPerMinute.
			int start = ev.getStartHour() * 60 + ev.getStartMinute();
			int end = ev.getEndHour() * 60 + ev.getEndMinute();
						
			c.drawRect(scrollX + start * pixelsPerMinute, scrollY + top, scrollX + end * pixelsPerMinute, scrollY + top + rowHeight, eventFillPaint);
			c.drawRect(scrollX + start * pixelsPerMinute, scrollY + top, scrollX + end * pixelsPerMinute, scrollY + top + rowHeight, eventStrokePaint);
			
			// The save and restore around the clip keep it from cutting later events or the label
			// column.
			c.save();
			c.clipRect(scrollX + start * pixelsPerMinute + 4, scrollY + top, scrollX + end * pixelsPerMinute - 4, scrollY + top + rowHeight);
			
			String titleStr = ev.getTitle();
			Rect rtitle = new Rect();
			
			boldTitlePaint.getTextBounds(ev.getTitle(), 0, ev.getTitle().length(), rtitle);
			
			float y = scrollY + top;
			float x = scrollX + start * pixelsPerMinute + 20;
			
			// With rowHeight 100 and an image 120 px tall, h is capped at 96, so ratio is 0.8. The
			// image is centred vertically, and x moves past its scaled width plus 10 px.
			if(end-start > 60) {
				BitmapWrapper image = ev.getImage();
				float h = image.getHeight();
				float ratio = 1;
				if(image.getHeight() > rowHeight - 4) {
					h = rowHeight - 4;
					ratio = h * 1.0f / image.getHeight();
					h = image.getHeight() * ratio;
				}
				image.drawScaled(c, x, y + (rowHeight - h) / 2, ratio, eventFillPaint);
				x += image.getWidth() * ratio + 10;
			}
			
			String t = twoDigits(ev.getStartHour()) + ":" + twoDigits(ev.getStartMinute()) + " - " + twoDigits(ev.getEndHour()) + ":" + twoDigits(ev.getEndMinute());
		

			Rect rtime = new Rect();
			timePaint.getTextBounds(t, 0, t.length(), rtime);
		
			// Each copy takes the wider of the two labels plus a 20 px gap, so the title and the
			// time line stay aligned.
			float tw = rtime.width()>rtitle.width() ? rtime.width() : rtitle.width();
			
			float endx = scrollX + end * pixelsPerMinute;
			
			Paint boldPaint = boldTitlePaint;
			Paint restPaint = timePaint;
			
			tw+=20;
			
			// repeat the title and time along the event, the copies in grey
			boolean use = false;
			// A copy is drawn only when it ends before the box's right edge.
			while(x + tw < endx) {
				use = true;
				c.drawText(titleStr, x , scrollY + top + 5 + rtitle.height(),boldPaint);
				c.drawText(t, x , scrollY + top + 10 + rtitle.height()*2,restPaint);
				boldPaint=boldGreyTimePaint;
				restPaint=greyTextPaint;
				x += tw;
			}
			if(!use) {
				// shorten the title with " ..." until it reaches the end of the event; the last
				// measured text is drawn, or the whole title when it fits
				String tt = titleStr;
				int i = 0;
				float tx = x;
				while(tx < endx-10 && i < titleStr.length()) {
					tt = titleStr.substring(0,i) + " ...";
					boldTitlePaint.getTextBounds(tt, 0, tt.length(), rtitle);
					tx = rtitle.width() + x;
					i++;
				}
				c.drawText(tx < endx-10 ? titleStr : tt, x, scrollY + top + 5 + rtitle.height(),boldTitlePaint);
				c.drawText(t, x , scrollY + top + 10 + rtitle.height()*2,timePaint);
			}
				
			c.restore();
			
		}
		
		
	}
	
	
	
	/**
	 * Centres the text on x, and puts its baseline half the text height above y.
	 */
	private void drawCenteredText(Canvas c , String txt, float x , float y , Paint p) {
		Rect r = new Rect();
		p.getTextBounds(txt, 0, txt.length(), r);
		c.drawText(txt, x - r.width() / 2, y - r.height()/2, p);
	}
	
	/**
	 * Paints the header strip across the 24-hour width, then 96 labels, one every 15 minutes:
	 * whole hours as white "HH:00" and quarters as grey "15", "30" or "45". i = 38 is 9:30 and
	 * draws "30". The header ignores scrollY, so it stays on top while rows scroll vertically.
	 */
	private void drawTimeGrid(Canvas c) {
		c.drawRect(scrollX, 0, scrollX + 24 * 60 * pixelsPerMinute, headerHeight, backgroundPaint);
		for(int i=0; i < 24*4; i++) {
			float x = i * 15 * pixelsPerMinute;
			float y = headerHeight;
			
			String label;
			Paint p;
			if(i%4==0) {
				label = twoDigits(i/4) + ":00";
				p = whiteHourPaint;
			}
			else {
				label = String.valueOf((i%4) * 15);
				p = greyTickPaint;
			}
			
			drawCenteredText(c, label, scrollX + x, y, p);
		}
		
		c.drawLine(scrollX, headerHeight, scrollX + 24 * 60 * pixelsPerMinute, headerHeight, eventStrokePaint);
	}
	
	/**
	 * The label column ignores scrollX, so it stays at the left while the events scroll sideways.
	 * Each day's block spans as many rows as the day has, and its label is the first title,
	 * wrapped to labelWidth.
	 */
	private void drawDayLabels(Canvas c) {
		int top = headerHeight;
		for(int dayId: dayIds) {
			List<List<CalendarEvent>> daysEventLists = eventsByDay.get(dayId);
			// Days without events are skipped here, in onDraw and in tap hit tests alike, so all
			// three agree on row positions.
			if(daysEventLists == null) continue;
			String titles[] = dayTitles.get(dayId);
			int bottom = top;
			for(List<CalendarEvent> eventRow:daysEventLists) {
				bottom += rowHeight;
			}
			
			{
				c.drawRect(0, scrollY + top, labelWidth, scrollY + bottom, backgroundPaint);
				// The outline starts at -1 so that its left edge falls outside the view.
				c.drawRect(-1, scrollY + top, labelWidth, scrollY + bottom, eventStrokePaint);
			}
			
			{
				c.save();
				String text = titles[0];
				StaticLayout lt = new StaticLayout(text, new TextPaint(labelPaint), labelWidth, Layout.Alignment.ALIGN_CENTER, 1, 1, false);
				// drop trailing words while the label is taller than the day's rows
				while(lt.getHeight() > bottom - top) {
					lt = new StaticLayout(text, new TextPaint(labelPaint), labelWidth, Layout.Alignment.ALIGN_CENTER, 1, 1, false);
					int lastSpace = text.lastIndexOf(" ");
					if(lastSpace < 0) break;
					text = text.substring(0, lastSpace);
				}
				// Centres the text vertically in the block: top 60, bottom 260 and a 40 px layout
				// move the canvas to scrollY + 140.
				c.translate(0, scrollY + (top + bottom - lt.getHeight()) / 2);
				lt.draw(c);
				c.restore();
			}
			
			top = bottom;
		}		
	}
	
	/**
	 * Moves the content with the finger, then clamps: scrollY stays between minScrollY and 0, and
	 * scrollX stays within its bounds.
	 */
	private void scrollBy(float dx , float dy) {
		scrollX += dx;
		scrollY += dy;
		if(scrollX > maxScrollX) scrollX = maxScrollX;
		if(scrollX < minScrollX) scrollX = minScrollX;
		if(scrollY > 0) scrollY = 0;
		if(scrollY < minScrollY) scrollY = minScrollY;
		
		invalidate();
	}
	
	/**
	 * Adding an event to a day id never passed to addDay still adds a row and content height, but
	 * dayIds doesn't list that day, so its events are never drawn.
	 */
	public void addEvent(int day , CalendarEvent e) {
		if(!eventsByDay.containsKey(day)) {
			eventsByDay.put(day, new ArrayList<List<CalendarEvent>>());
		}
		List<List<CalendarEvent>> eventsByRow = eventsByDay.get(day);
		List<CalendarEvent> containingRow = null;
		// put the event into the first row where it overlaps nothing
		for(List<CalendarEvent> row : eventsByRow) {
			boolean containReady = false;
			for(CalendarEvent iter : row) {
				if(iter.overlaps(e)) containReady = true;
			}
			if(!containReady) {
				containingRow = row;
				break;
			}
		}
		if(containingRow == null) {
			containingRow = new ArrayList<CalendarEvent>();
			eventsByRow.add(containingRow);
			// Each new row makes the content one row taller, which lowers minScrollY at the next
			// onDraw.
			contentHeightOffset -= rowHeight;
		}
		
		containingRow.add(e);
		
		int min = e.getStartHour() * 60 + e.getStartMinute();
		// maxScrollX puts the earliest start at the label column's edge: a start at 8:00 with 6.67
		// px per minute gives -3200 + labelWidth.
		if(min < earliestMinute) {
			earliestMinute = min;
			maxScrollX = -1 * min * pixelsPerMinute + labelWidth; 
		}
		
		// lastEventOffset leaves 15 minutes of space after the latest end, and onDraw adds the
		// view width. Both this value and maxScrollX use the pixelsPerMinute in effect at this
		// call, until setScale derives them again.
		int max = e.getEndHour() * 60 + e.getEndMinute();
		if(max > latestMinute) {
			latestMinute = max;
			lastEventOffset = - 1 * (max + 15) * pixelsPerMinute;
		}
	}
	
	/**
	 * Call order sets the order of the days from top to bottom. The same id added twice is listed
	 * twice in dayIds, so its rows are laid out twice.
	 */
	public void addDay(int id , String label , String icon , OnClickListener clc) {
		dayIds.add(id);
		dayTitles.put(id, new String[]{label , icon});
		dayClickListeners.put(id, clc);
	}
	
	public void setShowNowLine(boolean show) {
		this.showNowLine = show;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// With no events, the range runs from midnight at labelWidth to 24:00 just past the left
		// edge. Otherwise the latest end plus 15 minutes lines up with the right edge: an 18:00
		// end at 6.67 px per minute gives -7300, and in a 1080 px view minScrollX is -6220.
		if(lastEventOffset == 0) {
			minScrollX = -1440 * pixelsPerMinute - 15;
			maxScrollX = labelWidth;
		}
		else {
			minScrollX = lastEventOffset + getWidth();
		}
		
		
		// When the content is shorter than the view, the value is clamped to 0, so there is no
		// vertical scrolling.
		minScrollY = getHeight() + contentHeightOffset;
		if(minScrollY > 0) minScrollY = 0;
		
		// first draw: center the current time
		if(scrollX == Integer.MAX_VALUE) {
			// At 12:00, 6.67 px per minute and a 1080 px width, this gives -4800 + 540 = -4260
			// before clamping.
			scrollX = -nowMinute * pixelsPerMinute + getWidth() / 2;
			if(scrollX > maxScrollX) scrollX = maxScrollX;
			if(scrollX < minScrollX) scrollX = minScrollX;
		}
		
		// Rows are painted before the labels and the header, so events scrolled under them are
		// hidden.
		int top = headerHeight;
		for(int dayId: dayIds) {
			List<List<CalendarEvent>> daysEventLists = eventsByDay.get(dayId);
			if(daysEventLists == null) continue;
			for(List<CalendarEvent> eventRow:daysEventLists) {
				drawEvents(canvas, top, eventRow);
				top+=rowHeight;
			}
		}
		
		
		float nowx = scrollX + nowMinute * pixelsPerMinute;
		
		// The line is drawn before the labels and the header, so they cover its top; its time box
		// is drawn after the header, so it shows on top.
		if(showNowLine) {
			canvas.drawLine(nowx, 2, nowx, getHeight(), nowLinePaint);
		}
		
		drawDayLabels(canvas);
		drawTimeGrid(canvas);
		
		if(showNowLine) {
			canvas.drawRoundRect(new RectF(nowx-30*density,2,nowx+30*density,headerHeight-2), 2, 2, nowLinePaint);
			drawCenteredText(canvas, nowText, nowx, headerHeight - 2, nowTextPaint);
		}
		
		// The centre of the area right of the label column, not of the whole view.
		float middleLineX = labelWidth + (getWidth()-labelWidth) / 2;
		canvas.drawLine(middleLineX, 0, middleLineX, getHeight(), midlineNowPaint);
	}
	
	/**
	 * Pads a single digit with a leading zero, so 7 becomes "07".
	 */
	private String twoDigits(int n) {
		String s = String.valueOf(n);
		if(s.length() == 1) s = "0" + s;
		return s;
	}

	/**
	 * Handles the whole gesture itself. The down point starts a drag. A move scrolls only once the
	 * distance from the last applied point passes 5 px on either axis, so slow movement builds up
	 * rather than being lost. An up within 10 px of the down point on both axes counts as a tap,
	 * at the down position.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	dragging = true;
	        	downX = event.getX();
	        	downY = event.getY();
	        	lastTouchX = event.getX();
	        	lastTouchY = event.getY();
	        	return true;
	        case MotionEvent.ACTION_UP: 
	        	dragging = false;
	        	float deltaX = event.getX() - downX;
	        	float deltaY = event.getY() - downY;
	        	if(Math.abs(deltaX)<10 && Math.abs(deltaY)<10) {
		        	// In the label column, the row under the down point is found by walking rows
		        	// as onDraw does, and that row's day listener is called.
		        	if(event.getX() < labelWidth) {
		        		int y = headerHeight;
		        		for(int dayId: dayIds) {
		        			List<List<CalendarEvent>> daysEventLists = eventsByDay.get(dayId);
		        			if(daysEventLists == null) continue;
		        			for(List<CalendarEvent> row:daysEventLists) {
		        				if(downY > scrollY + y && downY < scrollY + y + rowHeight) {
		        					OnClickListener clc = dayClickListeners.get(dayId);
		        					if(clc!=null) clc.onClick(this);
		        					return true;
		        				}
		        				y+= rowHeight;
		        			}
		        		}
		        	}
		        	else {
			        	int y = headerHeight;
			        	for(int dayId: dayIds) {
			        		List<List<CalendarEvent>> daysEventLists = eventsByDay.get(dayId);
			        		if(daysEventLists == null) continue;
			        		for(List<CalendarEvent> row:daysEventLists) {
			        			// Every event in the hit row whose span contains downX has its
			        			// listener called.
			        			if(downY > scrollY + y && downY < scrollY + y + rowHeight) {
			        				for(CalendarEvent evIter : row) {
			        					int start = evIter.getStartHour()*60 + evIter.getStartMinute();
			        					int end = evIter.getEndHour()*60 + evIter.getEndMinute();
			        					if(downX > scrollX + start * pixelsPerMinute && downX < scrollX + end * pixelsPerMinute){
			        						OnClickListener clc = evIter.getClickListener(); 
			        						if(clc!=null) clc.onClick(this);
			        					}
			        				}
			        				
			        			}
			        			y+= rowHeight;
			        		}
			        	}
		        	}
	        	}
	        	return true;
	        case MotionEvent.ACTION_MOVE:
	        	if(dragging) {
	        		deltaX = event.getX() - lastTouchX;
	        		deltaY = event.getY() - lastTouchY;
	        		if(Math.abs(deltaX) > 5 || Math.abs(deltaY) > 5) {
	        			scrollBy(deltaX,deltaY);
	        			lastTouchX = event.getX();
	        			lastTouchY = event.getY();
	        		}
	        	}
	        	return true;
	    }
		        
		// Other actions, such as a cancel, go to the default View handling.
		return super.onTouchEvent(event);
	}
	
	/**
	 * A scale of 1 means 200 dp per hour. Once events are added, maxScrollX and lastEventOffset are
	 * derived again from the earliest start and the latest end, as addEvent derives them.
	 */
	public void setScale(float scale) {
		// A scale of 0.5 at density 2 gives about 3.33 px per minute; scrollX itself is not
		// converted.
		pixelsPerMinute = (200 * density) / 60 * scale;
		maxScrollX = -1440 * pixelsPerMinute;
		if(earliestMinute < 24*60) maxScrollX = -1 * earliestMinute * pixelsPerMinute + labelWidth;
		if(latestMinute > 0) lastEventOffset = - 1 * (latestMinute + 15) * pixelsPerMinute;
	}
	
}
