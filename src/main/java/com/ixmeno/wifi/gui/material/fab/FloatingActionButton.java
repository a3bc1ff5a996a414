package com.ixmeno.wifi.gui.material.fab;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ixmeno.wifi_new.R;

/**
 * A round button over the map. It is either in its place or raised by one fixed step (above the
 * point panel); the move methods switch between the two.
 */
public class FloatingActionButton extends ImageButton {

    /** the step, in dp */
    private static final int STEP_DP = 120;

    private boolean bRaised = false;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    @SuppressWarnings("deprecation")
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ShapeDrawable oCircle = new ShapeDrawable(new OvalShape());
        oCircle.getPaint().setColor(context.getResources().getColor(R.color.color_statusbar));
        setBackgroundDrawable(oCircle);
    }

    /**
     * Raises the button above the point panel, or puts it back.
     */
    public void moveAbove(boolean bAbove) {
        if (bAbove) {
            moveUp();
        } else {
            moveDown();
        }
    }

    public void moveInfoUp() {
        moveUp();
    }

    public void moveInfoDown() {
        moveDown();
    }

    public void moveUp() {
        if (!bRaised) {
            bRaised = true;
            setTranslationY(-STEP_DP * getResources().getDisplayMetrics().density);
        }
    }

    public void moveDown() {
        if (bRaised) {
            bRaised = false;
            setTranslationY(0);
        }
    }
}
