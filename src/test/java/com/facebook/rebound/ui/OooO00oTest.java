package com.facebook.rebound.ui;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OooO00oTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void buildsPresetLayoutParamsAndConvertsDpToWholePixels() {
        FrameLayout.LayoutParams params = OooO00o.OooO0OO();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, OooO00o.OooO0Oo().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, OooO00o.OooO0O0().height);

        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals(3, OooO00o.OooO0o(1.5f, resources));
        assertEquals(0, OooO00o.OooO0o(0.3f, resources));
    }
}
