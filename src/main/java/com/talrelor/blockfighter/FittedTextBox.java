/*
 * Draws a filled rounded rectangle with one line of monospace text centred in it. The constructor
 * sets up both paints once; each draw shrinks the text to the box width when needed before
 * drawing, and setText changes the string used by the next draw.
 */
package com.talrelor.blockfighter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

class FittedTextBox
{
	String text = "";
	int backgroundColor = 0xff000000;
	float textSize = 5.0f;
	int textColor = 0xffffffff;
	boolean bold = false;
	
	RectF bounds;
		
	Paint fillPaint = new Paint();
	Paint textPaint = new Paint();
	
	FittedTextBox(RectF bounds, String text, float textSize, int backgroundColor, int textColor, boolean bold)
	{
		this.bounds = bounds;
		
		this.text = text;
		this.textSize = textSize;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.bold = bold;
				
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(backgroundColor);
		textPaint.setColor(textColor);
		textPaint.setTypeface(Typeface.MONOSPACE);
	
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint.setFakeBoldText(bold);
		
		
		
	}
	
	void draw(Canvas canvas)
	{
		canvas.drawRoundRect(bounds, 8.0f, 8.0f, fillPaint);
		float textLength = textPaint.measureText(text);
		
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		// Three quarters of the ascent-to-descent span serves as the text height used for vertical
		// centring.
		float textHeight =  (metrics.descent-metrics.ascent)*3.0f/4.0f;				
	
		// shrink the text size so the text fits the box width
		if(textLength > bounds.width())
		{
			// Scaling by box width over measured length makes the text roughly fit, e.g. size 20,
			// box 100, length 160 gives 12.5; the field keeps the smaller size, so it never grows
			// back.
			textSize = textSize*bounds.width()/textLength;
			textPaint.setTextSize(textSize);
			textLength = textPaint.measureText(text);
			metrics = textPaint.getFontMetrics();
			textHeight =  (metrics.descent-metrics.ascent)*3.0f/4.0f;		
		}
						
		canvas.drawText(
				text, 
				bounds.left + ((bounds.width() - textLength)/2.0f),
				bounds.top + textHeight +  ((bounds.height()-textHeight)/2.0f), 
				textPaint);
		
	}
	
	void setText(String text)
	{
		this.text = text;
	}
}
