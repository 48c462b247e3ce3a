/*
 * Tests three custom views under Robolectric: Ad_Chat's matrix animation, where TextedImageView
 * draws its label, and PixValue's dp and sp conversion. Each test builds its own bare activity or
 * attribute set. Nothing is shared between tests except the static animation views on Ad_Chat,
 * which the first test sets itself.
 */
package com.lanneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import com.lanneno.adaps.Ad_Chat;
import com.lanneno.customviews.MatrixTextView;
import com.lanneno.customviews.PixValue;
import com.lanneno.customviews.TextedImageView;
import com.lanneno.myitems.MyMessage;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void startMatrixCountsDownInFourSecondsAndFadesOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        // startMatrix works on these static views, so they are set and attached to a shown layout
        // before it runs.
        Ad_Chat.mAnim = new MatrixTextView(activity);
        Ad_Chat.mAnimer = new MatrixTextView(activity);
        layout.addView(Ad_Chat.mAnim);
        layout.addView(Ad_Chat.mAnimer);
        activity.setContentView(layout);
        new Ad_Chat(activity, new ArrayList<MyMessage>(), "u", "p").startMatrix();
        assertEquals(View.VISIBLE, Ad_Chat.mAnimer.getVisibility());
        // The start text is set at once, before any frame runs.
        assertEquals("131532876", Ad_Chat.mAnim.getText().toString());
        long start = SystemClock.uptimeMillis();
        // the animation's frames move the clock on by themselves, to the animation's end
        Support.idle(10);
        long took = SystemClock.uptimeMillis() - start;
        // The animation must last 4000 ms, with 100 ms allowed for frame steps.
        assertTrue(took >= 4000 && took < 4100);
        assertEquals(String.valueOf(0x62E9), Ad_Chat.mAnimer.getText().toString());
        // At the end both animation views are GONE, not just invisible.
        assertEquals(View.GONE, Ad_Chat.mAnim.getVisibility());
        assertEquals(View.GONE, Ad_Chat.mAnimer.getVisibility());
    }

    @Test
    public void textedImageViewDrawsItsLabelWhereItsAttributesSay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // All label attributes come from the attribute set, with the position given as offsets and
        // a location value.
        TextedImageView view = new TextedImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.labelText, "Hi")
                .addAttribute(R.attr.labelLocation, "3")
                .addAttribute(R.attr.labelX, "10")
                .addAttribute(R.attr.labelY, "20")
                .addAttribute(R.attr.labelColor, "#FF0000")
                .build());
        // A direct layout gives the view 400 by 300 without a parent measuring it.
        view.layout(0, 0, 400, 300);
        // A bare Canvas lets ShadowCanvas record every drawText call for inspection.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas.TextHistoryEvent label = shadowOf(canvas).getDrawnTextEvent(0);
        assertEquals("Hi", label.text);
        // 280 is the height 300 less labelY 20, and x lies between 300 and the width 400 less
        // labelX 10, 390.
        assertEquals(280f, label.y, 0.01);
        assertTrue(label.x > 300 && label.x < 390);
        // The labelColor "#FF0000" must be parsed into Color.RED.
        assertEquals(Color.RED, label.paint.getColor());
    }

    @Test
    public void textedImageViewTakesItsLabelSettersAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextedImageView view = new TextedImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.labelLocation, "6")
                .build());
        // laid out with no label yet
        view.layout(0, 0, 400, 300);
        // The setters run after layout and must still show on the next draw.
        view.setText("Hi");
        view.setTextColor(Color.BLUE);
        view.setTextSize(20f);
        view.setTextStyle(Typeface.BOLD);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas.TextHistoryEvent label = shadowOf(canvas).getDrawnTextEvent(0);
        assertEquals("Hi", label.text);
        // The label is centred: y is half the height 300, and x is half the width 400 less half
        // the text's measured width.
        assertEquals(150f, label.y, 0.01);
        assertEquals(200f - label.paint.measureText("Hi") / 2, label.x, 0.01);
        assertTrue(label.x > 150 && label.x < 200);
        assertEquals(Color.BLUE, label.paint.getColor());
        assertEquals(20f, label.paint.getTextSize(), 0.01);
        assertEquals(Typeface.defaultFromStyle(Typeface.BOLD), label.paint.getTypeface());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pixValueConvertsDpAndSpToPixels() {
        // xhdpi scales by 2, so 7 dp is 14 px and, at the default font scale, 10.5 sp is 21 px.
        assertEquals(14, PixValue.dip.valueOf(7));
        assertEquals(21, PixValue.sp.valueOf(10.5f));
    }
}
