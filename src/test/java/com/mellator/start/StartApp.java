/*
 * Runs as a JUnit test under Robolectric with native graphics. It launches the app and then
 * applies the comma-separated steps from start.steps one at a time. For each step it looks up the
 * id name in the app's id resources and either types the text after "=" or taps the view. It then
 * runs the clock, tries an SMS delivery, runs the clock again and follows any newly started
 * activity. After the launch and after each step it prints the activity, the visible fragments and
 * the texts, and writes target/screen-N.png.
 */
package com.mellator.start;

import static com.mellator.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.mellator.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (not a test): starts the server stand-in and the app the way a launcher does, with
 * Robolectric as its host, and prints which screen shows with its visible texts, and saves a screenshot.
 * -Dstart.steps=id,id=text,... then taps the view with that id name, or types the text into it, one step
 * after the other, showing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = TestSupport.launch();
        show(activity, 0);
        // With the empty default, split gives one empty string, which the loop skips.
        String steps = System.getProperty("start.steps", "");
        int n = 0;
        for (String step : steps.split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            // The limit of 2 keeps any later "=" in the text, so "name=a=b" types "a=b".
            String[] idAndText = step.split("=", 2);
            int id = activity.getResources().getIdentifier(idAndText[0], "id", activity.getPackageName());
            View view = activity.findViewById(id);
            if (idAndText.length == 2) {
                ((EditText) view).setText(idAndText[1]);
            } else {
                view.performClick();
            }
            TestSupport.runFor(2000);
            // This is tried after every step, and it prints only when deliverSms reports a
            // delivery.
            if (TestSupport.deliverSms()) {
                System.out.println("== SMS delivered to the server's gateway");
            }
            TestSupport.runFor(40000);
            // peek leaves the started intent in place for follow to handle.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                activity = TestSupport.follow(activity);
            }
            // Only non-empty steps advance n, so screen-0.png is the launch and screen-k.png
            // follows the k-th step.
            show(activity, ++n);
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        idleUntil(() -> true);
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
        // A screen is printed as, for example, "RegistrationActivity / WelcomeFragment", listing
        // only the fragments that are visible.
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                screen.append(" / ").append(f.getClass().getSimpleName());
            }
        }
        System.out.println("== Screen: " + screen);
        TestSupport.texts(activity.getWindow().getDecorView()).forEach(text -> System.out.println("   " + text));
        if (!TestSupport.dialogTexts().isEmpty()) {
            System.out.println("== Dialog:");
            TestSupport.dialogTexts().forEach(text -> System.out.println("   " + text));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + n + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + file);
    }

}
