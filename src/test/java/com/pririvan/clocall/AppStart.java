package com.pririvan.clocall;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from the manifest's launcher, doing the host's part: the company
 * and call server stand-ins run on 127.0.0.1, the user grants the permissions asked for, and each
 * screen the app starts is opened until one stays. That screen is drawn to
 * target/screens/NAME.png and its texts are printed. Not a test of the suite (no Test in its name):
 * run it with
 * {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ScreenHost host = ScreenHost.start();
        try {
            ScreenHost.grantPermissions();
            Activity screen = ScreenHost.launch();
            for (int i = 0; i < 10; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(200);
                ShadowLooper.idleMainLooper();
                if (shadowOf(ScreenHost.app()).peekNextStartedActivity() == null) {
                    break;
                }
                screen = ScreenHost.open(shadowOf(ScreenHost.app()).getNextStartedActivity());
            }
            String name = screen.getClass().getSimpleName();
            System.out.println("On screen: " + name + ", drawn to " + ScreenHost.writePng(screen, name));
            printTexts(screen.getWindow().getDecorView());
        } finally {
            host.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
