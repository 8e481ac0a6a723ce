package com.mivorio.dev626263.app690063;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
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
import java.util.HashMap;
import java.util.Map;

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
            int position = Arrays.asList(classes).indexOf(HomeActivity.class.getPackage().getName() + "." + section);
            ListView list = (ListView) shown.findViewById(R.id.sections);
            list.performItemClick(list.getChildAt(position), position, position);
            Intent next = shadowOf(shown).getNextStartedActivity();
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Started workers (IntentServices: a playlist manager, the cache's loaders) run as on a device
        Map<String, Service> workers = new HashMap<>();
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(shown.getApplication()).getNextStartedService()) != null; ) {
                Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(c)) {
                    if (!workers.containsKey(c.getName())) workers.put(c.getName(), Robolectric.buildService(c).create().get());
                    workers.get(c.getName()).onStartCommand(i, 0, 1);
                }
            }
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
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
