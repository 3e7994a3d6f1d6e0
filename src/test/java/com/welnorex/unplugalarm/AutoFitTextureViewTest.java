/*
 * Measures AutoFitTextureView with exact specs and reads back the measured size as "WxH". The
 * checks show that a set ratio shrinks one side to fit inside the given box, and that with no
 * ratio, or with a zero part, the view takes the whole box.
 */
package com.welnorex.unplugalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoFitTextureViewTest {

    private static String measure(AutoFitTextureView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void fitsTheRatioSetAndFillsWithNone() {
        AutoFitTextureView view = new AutoFitTextureView(RuntimeEnvironment.getApplication());
        assertEquals("1080x1920", measure(view, 1080, 1920));

        view.setAspectRatio(4, 3);
        // 4:3 inside 1080x1920 keeps the width and gives a height of 1080 * 3 / 4 = 810; inside
        // 1920x1080 it keeps the height and gives a width of 1080 * 4 / 3 = 1440.
        assertEquals("1080x810", measure(view, 1080, 1920));
        assertEquals("1440x1080", measure(view, 1920, 1080));

        // A zero in the ratio counts as no ratio at all.
        view.setAspectRatio(0, 3);
        assertEquals("1080x1920", measure(view, 1080, 1920));
    }

    @Test
    public void refusesNegativeSizes() {
        AutoFitTextureView view = new AutoFitTextureView(RuntimeEnvironment.getApplication());

        // A negative width or height is rejected, while zero is accepted as shown above.
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(-1, 3));
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(4, -1));
    }
}
