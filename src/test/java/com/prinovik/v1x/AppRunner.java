package com.prinovik.v1x;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here (README: "Start the app"): an optional Lua
 * program (system property v1x.program, a file) becomes the update copy, JUi is launched as the
 * launcher activity, the main looper runs for a few seconds, then the texts on screen are printed
 * and the window is saved as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String program = System.getProperty("v1x.program", "");
        if (!program.isEmpty()) {
            LuaApp.boot(new String(Files.readAllBytes(Paths.get(program)), StandardCharsets.UTF_8));
        }
        JUi ui = LuaApp.launch().get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        View root = ui.getWindow().getDecorView();
        System.out.println("== on screen ==");
        LuaApp.texts(root).forEach(System.out::println);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) LuaApp.texts(dialog.getWindow().getDecorView()).forEach(System.out::println);
        }

        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screenshot.png ==");
    }
}
