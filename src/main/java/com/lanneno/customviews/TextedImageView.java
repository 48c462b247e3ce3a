/*
 * An ImageView that draws a single text label over its image at one of seven anchor positions.
 * Settings come from constant defaults in the one-argument constructor, or from XML attributes in
 * the two-argument one. A Paint built from size, colour and style measures the text width.
 * setLabelLocation combines that width with the view's size and offsets to store a draw point, and
 * onDraw paints the text there after the image. No label is drawn while the text is null.
 */
package com.lanneno.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanneno.R;

public class TextedImageView extends ImageView {

	/**
	 * These defaults are raw pixel values passed straight to the Paint and to the position maths,
	 * with no density scaling.
	 */
	private static final float TEXTED_TEXT_SIZE = 40f;
	private static final int TEXTED_TXT_COLOR = Color.WHITE;
	private static final int TEXTED_X_OFFSET = 30;
	private static final int TEXTED_Y_OFFSET = 30;
	private static final int TEXTED_TXT_STYLE = Typeface.NORMAL;
	private static final int TEXTED_SCREEN_PLACE = 0;
	
	private String text;
	private float textSize;
	private int textColor;
	private int labelLocation;
	private int textStyle;
	private float xOffset;
	private float yOffset;
	/**
	 * xPos is the left edge of the text and yPos its baseline, so location 0 with yOffset 30 puts
	 * the baseline 30 px down and the text rises above it.
	 */
	private float xPos;
	private float yPos;
	
	private Paint mTextPaint;
	

	 /**
	  * This constructor leaves text null, so nothing is drawn until setText is called.
	  */
	 public TextedImageView(Context context) {
	        super(context);
	        init();
	    }
	 
	    public TextedImageView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        initWithAttrs(attrs, context);
	    }
	
	private void init(){
		labelLocation = TEXTED_SCREEN_PLACE;
		textSize = TEXTED_TEXT_SIZE;
		textColor = TEXTED_TXT_COLOR;
		xOffset = TEXTED_X_OFFSET;
		yOffset = TEXTED_Y_OFFSET;
		textStyle = TEXTED_TXT_STYLE;
		setTextPaint();
	}
	
	private void initWithAttrs(AttributeSet attrs,Context context){
		initAttrs(context, attrs);
		setTextPaint();
	}
	
	/**
	 * Every attribute falls back to its constant when it is absent. The TypedArray is recycled in
	 * finally even if a read throws.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
            	attrs, R.styleable.TextedImageView, 0, 0);
        try {
        	text = typedArray.getString(R.styleable.TextedImageView_labelText);
        	xOffset = typedArray.getFloat(R.styleable.TextedImageView_labelX, TEXTED_X_OFFSET);
        	yOffset = typedArray.getFloat(R.styleable.TextedImageView_labelY, TEXTED_Y_OFFSET);
        	textColor = typedArray.getInt(R.styleable.TextedImageView_labelColor, TEXTED_TXT_COLOR);
        	textSize = typedArray.getFloat(R.styleable.TextedImageView_labelSize, TEXTED_TEXT_SIZE);
        	textStyle = typedArray.getInt(R.styleable.TextedImageView_labelStyle, TEXTED_TXT_STYLE);
        	labelLocation = typedArray.getInt(R.styleable.TextedImageView_labelLocation, TEXTED_SCREEN_PLACE);
		}
		 finally {
	            typedArray.recycle();
	        }
	}
	
	/**
	 * The locations are 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, 4 top-centre, 5
	 * bottom-centre and 6 centre. Any other value, or no text, leaves xPos and yPos unchanged. For
	 * example, with width 400, text 100 wide and xOffset 30, location 1 gives x = 270.
	 */
	private void setLabelLocation(){
		// Without text, xPos and yPos keep their earlier values, which are 0 on a new view.
		if (text == null) {
			return;
		}
		switch(labelLocation){
		case 0:
			xPos = xOffset;
			yPos = yOffset;
			break;
		case 1:
			xPos = getWidth()-mTextPaint.measureText(text)-xOffset;
			yPos = yOffset;
			break;
		case 2:
			xPos = xOffset;
			yPos = getHeight()-yOffset;
			break;
		case 3:
			xPos = getWidth()-mTextPaint.measureText(text)-xOffset;
			yPos = getHeight()-yOffset;
			break;
		case 4:
			// getWidth()/2 is integer division, so a width of 401 gives 200 before half the text
			// width is subtracted.
			xPos = getWidth()/2-mTextPaint.measureText(text)/2;
			yPos = yOffset;
			break;
		case 5:
			xPos = getWidth()/2-mTextPaint.measureText(text)/2;
			yPos = getHeight()-yOffset;
			break;
		case 6:
			xPos = getWidth()/2-mTextPaint.measureText(text)/2;
			// The baseline sits at half the height, so the text appears just above the vertical
			// centre, not centred on it.
			yPos = getHeight()/2;
			break;
		}
	}
	
	/**
	 * The right and centre placements need getWidth and getHeight, which are 0 before the first
	 * layout. Recomputing on each size change keeps them correct.
	 */
	@Override 
	public void onSizeChanged(int w,int h,int oldw,int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		// Positions are recomputed here and by the setters of text, location, size and style.
		setLabelLocation();
	}
	
	 /**
	  * A new Paint is built each time, so size, colour and style always match the current fields.
	  */
	 private void setTextPaint(){
		 mTextPaint = new Paint();
		 mTextPaint.setTextSize(textSize);
		 mTextPaint.setColor(textColor);
		 mTextPaint.setTypeface(Typeface.defaultFromStyle(textStyle));
		 
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.text != null) {
            canvas.drawText(this.text, xPos, yPos, mTextPaint);
        }
	}
	
	/**
	 * These setters rebuild mTextPaint or the label position as needed and redraw the view.
	 */
	public void setTextSize(float size){
		textSize = size;
		setTextPaint();
		setLabelLocation();
		invalidate();
	}
	
	/**
	 * This public overload stores the new location and then calls the private method of the same
	 * name to reposition.
	 */
	public void setLabelLocation(int location){
		this.labelLocation = location;
		setLabelLocation();
		invalidate();
	}
	
	public String getText(){
		return text;
	}
	
	/**
	 * The text width drives the right-hand and centred placements, so the position is recomputed
	 * for every new text.
	 */
	public void setText(String text){
		this.text = text;
		setLabelLocation();
		invalidate();
	}
	
	public void setTextStyle(int style){
		textStyle = style;
		setTextPaint();
		setLabelLocation();
		invalidate();
	}
	
	/**
	 * Colour does not change the text width, so only the Paint is rebuilt and the position stays.
	 */
	public void setTextColor(int color){
		textColor = color;
		setTextPaint();
		invalidate();
	}

	
}
