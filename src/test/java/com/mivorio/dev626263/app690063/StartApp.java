/*
 * Runs the app under Robolectric as a manual aid, not as a check. It starts HomeActivity,
 * optionally taps the section named by the section system property and builds the activity that
 * tap starts, then handles any IntentService the screen started. Finally it prints every visible
 * non-empty text of the final screen and renders its decor view to target/screen.png.
 */
package com.mivorio.dev626263.app690063;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the app as a person would: the launcher, then (with -Dsection=ClassName) the section
 * tapped there. Prints the texts on the screen and writes target/screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Services a screen binds are created and bound as on a device (the podcast screens bind theirs)
        System.setProperty("robolectric.bindRealServices", "true");
        Activity shown = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String section = System.getProperty("section");
        if (section != null && !section.isEmpty()) {
            String[] classes = shown.getResources().getStringArray(R.array.activity_000_classes);
            // The section list follows the string array's order, so the item's position is the
            // index of the fully qualified class name; for example, section=Custompage921661 looks
            // up com.mivorio.dev626263.app690063.Custompage921661.
            int position = Arrays.asList(classes).indexOf(HomeActivity.class.getPackage().getName() + "." + section);
            ListView list = (ListView) shown.findViewById(R.id.sections);
            list.performItemClick(list.getChildAt(position), position, position);
            // The tap only records the started intent; the next screen is built from that intent
            // so it gets the same extras.
            Intent next = shadowOf(shown).getNextStartedActivity();
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // An IntentService (a podcast list's playlist manager) does the work of each intent it is started with
        for (Intent i; (i = shadowOf(shown.getApplication()).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(c)) {
                Robolectric.buildIntentService(c.asSubclass(IntentService.class), i).create().handleIntent().destroy();
            }
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        printTexts(root);
        // The bitmap is sized to the decor view so the whole window is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
