/*
 * Draws a round speed gauge: background and test-button images, four colored scale labels (0, 1,
 * 10, 50), a needle bitmap turned by the current speed, and an overlay button image on top.
 * Callers set a speed in bits or megabits per second through setSpeed, which clamps it to 80 Mbps
 * and invalidates. onDraw then derives one inner square from the view size and hands it to every
 * draw step, and the needle angle comes from a piecewise scale. setPushed shrinks the overlay to a
 * single pixel, and the speed and pushed flag are carried across recreation in a Bundle. Two
 * static helpers format bit rates and milliseconds as text.
 */
package com.ixmeno.lib.wifi.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ValueAnimator;
import com.ixmeno.wifi_new.R;

public class Speedometer extends View
{
    /**
     * Upper bound applied by setSpeed; anything at or above it is stored as exactly 80.
     */
    private static final float MAX_SPEED = 80; // Mbps
    /**
     * Current reading in Mbps, kept within 0 to MAX_SPEED by setSpeed and read by drawGrip on
     * every draw.
     */
    private float mSpeed = 0f;
    private Bitmap mBackground;
    private Bitmap mGrip;
	private Bitmap mTestButton;
	private Bitmap mFakeButton;
	/**
	 * Declared but never assigned or read anywhere in this class.
	 */
	private Bitmap mutableFakeButton;

    private Paint mBitmapPaint;
    private TextPaint mTextPaint;

    private ValueAnimator animator;
	/**
	 * Saved and restored with the view state; once true, the overlay bitmap has been cut down by
	 * clearFakeButton.
	 */
	private boolean pushed;

    public Speedometer(Context context)
    {
        super(context);
        init();
    }

    public Speedometer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public void setSpeed(long bps)
    {
        // Converts bits per second to megabits with float division, so 25,000,000 becomes 25.0
        // before the range check and clamp.
        setSpeed(bps / 1000000.f);
    }
    
    public float getSpeed()
    {
    	return mSpeed;
    }

    public void setSpeed(float mbps)
    {
        if( mbps < 0)
            throw new IllegalArgumentException("Speed < 0");
        // The clamp keeps the needle angle bounded: 120 Mbps is stored as 80.
        mSpeed = (mbps >= MAX_SPEED ? MAX_SPEED : mbps);
        invalidate();
    }
    
    public void setPushed(Boolean _pushed)
    {
    	pushed = _pushed;
        // Setting false only stores the flag; it does not bring back an overlay already cut down.
        if(pushed){
	        clearFakeButton();
        }
    }

    private void init()
    {
        setBackgroundColor(Color.TRANSPARENT);
        float density = getResources().getDisplayMetrics().density;
        // Label size is 16 density-independent pixels, so 32 px on a density-2 screen.
        int textSizePix = Math.round(16 * density);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.standard_text));
        mTextPaint.setTextSize(textSizePix);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        mBackground = BitmapFactory.decodeResource(getResources(),
                R.drawable.speedtest_btn_bg);
        mGrip = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_arrow);
        mTestButton = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_btn);
        mFakeButton = BitmapFactory.decodeResource(getResources(), R.drawable.speedtest_btn_no_shadow);
        
        Matrix rotateMatrix = new Matrix();
        // Both matrices hold a zero rotation, so each createBitmap copy below keeps the decoded
        // image's orientation and size.
        rotateMatrix.postRotate(0f);
        
        Matrix dialRotateMatrix = new Matrix();
        dialRotateMatrix.postRotate(0f);
        
        mBackground = Bitmap.createBitmap(mBackground, 0, 0, mBackground.getWidth(), mBackground.getHeight(),
        		dialRotateMatrix, true);
        mGrip = Bitmap.createBitmap(mGrip, 0, 0, mGrip.getWidth(), mGrip.getHeight(),
        		rotateMatrix, true);
        mTestButton = Bitmap.createBitmap(mTestButton, 0, 0, mTestButton.getWidth(), mTestButton.getHeight(),
        		dialRotateMatrix, true);
        mFakeButton = Bitmap.createBitmap(mFakeButton, 0, 0, mFakeButton.getWidth(), mFakeButton.getHeight(),
        		dialRotateMatrix, true);
    }

    @Override protected void onDraw(Canvas canvas)
    {
        // All four layers share this one rectangle, so they stay aligned whatever the view size.
        Rect rect = createInnerOval();
        drawBackground(canvas, rect);
        drawTextMarkers(canvas, rect);
        // The grip rotates the canvas without restoring it, so the overlay drawn next is under the
        // same rotation.
        drawGrip(canvas, rect);
        drawFakeButton(canvas, rect);
    }
    
    private void drawFakeButton(Canvas canvas, Rect rect){
    	canvas.drawBitmap(mFakeButton, null, rect, mBitmapPaint);
    }
    
    private void clearFakeButton(){
    	// Keeps only the top-left pixel of the current overlay; drawFakeButton still stretches
    	// that pixel over the whole inner rectangle.
    	mFakeButton = Bitmap.createBitmap(mFakeButton, 0, 0, 1, 1, null, false);
    }
    
    public boolean scaleFakeButton(boolean scale){
    	// Returns its argument unchanged and touches no state.
    	return scale;
    }

    private void drawGrip(Canvas canvas, Rect rect)
    {
        int rotation = convertSpeedIntoAngle(mSpeed);
        // Rotates about the center of the inner rectangle, so the needle bitmap turns in place.
        canvas.rotate(rotation, rect.exactCenterX(), rect.exactCenterY());
        canvas.drawBitmap(mGrip, null, rect, mBitmapPaint);
    }
    
    public void drawGrip(Canvas canvas)
    {
        // Uses the same rectangle onDraw would build, so the needle lines up with the dial when
        // drawn on another canvas.
        Rect rect = createInnerOval();
        drawGrip(canvas, rect);
    }

    /**
     * The markers 0, 1, 10 and 50 sit a quarter turn apart (bottom, left, top, right), and the
     * needle moves evenly between two of them; past 50 it keeps the last step. For example,
     * 5.5 Mbps gives 135 degrees on any screen.
     */
    private int convertSpeedIntoAngle(float speed)
    {
        float[] marks = { 0, 1, 10, 50 };
        int i = 1;
        // The loop stops at i = 3 at most, so speeds above 50 continue along the 10-to-50 step:
        // the 80 Mbps cap gives 90 * (2 + 70/40) = 337.5, rounded to 338 degrees.
        while (i < marks.length - 1 && speed > marks[i])
            i++;
        return Math.round(90 * (i - 1 + (speed - marks[i - 1]) / (marks[i] - marks[i - 1])));
    }

    private void drawTextMarkers(Canvas canvas, Rect rect)
    {
        float density = getResources().getDisplayMetrics().density;
        float indent = (10 * density);
        // Labels sit half the rectangle height plus 10 dp from the center; at density 2 with a 600
        // px rectangle that is 320 px out.
        float textTopMargin = (indent + (rect.height() / 2.0F));
        float x = (rect.exactCenterX());
        float y = (rect.exactCenterY());

        canvas.rotate(0, x, y);
        int [] digits = { 0, 1 , 10, 50};
        mTextPaint.setColor(getResources().getColor(R.color.speedtest_digit_zero));
        // The 0 and 50 labels get an extra indent, since text is drawn on its baseline and
        // centered horizontally, which would otherwise let them touch the dial below and to the
        // right.
        canvas.drawText(String.valueOf(digits[0]), x, y + textTopMargin + indent,
                mTextPaint);
        mTextPaint.setColor(getResources().getColor(R.color.speedtest_digit_one));
        canvas.drawText(String.valueOf(digits[1]), x - textTopMargin, y,
                mTextPaint);
        mTextPaint.setColor(getResources().getColor(R.color.speedtest_digit_ten));
        canvas.drawText(String.valueOf(digits[2]), x, y - textTopMargin, mTextPaint);
        mTextPaint.setColor(getResources().getColor(R.color.speedtest_digit_fifty));
        canvas.drawText(String.valueOf(digits[3]), x + textTopMargin + indent, y, mTextPaint);
        canvas.rotate(0, x, y);
    }

    private void drawBackground(Canvas canvas, Rect rect)
    {
        canvas.drawBitmap(mBackground, null, rect, mBitmapPaint);
        canvas.drawBitmap(mTestButton, null, rect, mBitmapPaint);
    }

    private Rect createInnerOval()
    {
        Rect rect = new Rect();
        getLocalVisibleRect(rect);
        // The inset is one fifth of the visible height and is applied on every side of the full
        // view: a fully visible 1000 px view gives the square (200, 200, 800, 800).
        int indent = rect.height() / 5;
        return new Rect(indent, indent, getWidth() - indent,
                getHeight() - indent);
    }

    @Override protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec)
    {
    	// The width spec is ignored; the view is always square and sized from the height spec,
    	// with 1200 px as the default and upper bound.
    	int width = 1200;
    	
	    int heightMode  = MeasureSpec.getMode(heightMeasureSpec);
	    int heightSize  = MeasureSpec.getSize(heightMeasureSpec);
	    
	    if (heightMode == MeasureSpec.EXACTLY) {
	        width = heightSize;
	    } else if (heightMode  == MeasureSpec.AT_MOST) {
	        // AT_MOST with a 900 px height gives 900 x 900; with no height limit the view is 1200
	        // x 1200.
	        width = Math.min(width, heightSize);
	    }
        
        setMeasuredDimension(width, width);
    }

    @SuppressWarnings("unused")
	private int dpToPix(int dp)
    {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5, so 5.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Expects the Bundle built by onSaveInstanceState, with the parent state nested under its
        // own key.
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("speedometerSavedState");
        super.onRestoreInstanceState(superState);
        mSpeed = bundle.getFloat("speed");
        // Goes through setPushed so a restored pushed state also cuts down the freshly decoded
        // overlay again.
        setPushed(bundle.getBoolean("pushed"));
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        Bundle saveState = new Bundle();
        saveState.putParcelable("speedometerSavedState", superState);
        saveState.putFloat("speed", mSpeed);
        saveState.putBoolean("pushed", pushed);
        return saveState;
    }

    @SuppressLint("DefaultLocale") public static String humanReadableByteCount(long bytes, boolean si) //TODO: bytes - bits
    {
        int unit = si ? 1000 : 1024;
        // The exponent is the floor of log base unit: 1,500,000 in SI mode gives exponent 2, so
        // 1.5 and the letter M, "1.5 Mbps"; binary mode adds "i". Values below the unit skip
        // formatting, as in "999 bps", and the decimal separator follows the default locale.
        return bytes < unit ? bytes + " bps" : String.format("%.1f %sbps",
                bytes / Math.pow(unit, (int) (Math.log(bytes) / Math.log(unit))), (si ? "kMGTPE" : "KMGTPE").charAt((int) (Math.log(bytes) / Math.log(unit)) - 1) + (si ? "" : "i"));
    }

    public static String humanReadableMS(long ms)
    {
        return ms + " ms";
    }
}
