/*
 * Composes one image of everything on screen after the activity starts. It collects every root
 * view known to WindowManagerGlobal, orders them by window type, dims the picture for windows that
 * ask for it, centres each window and draws it onto a bitmap the size of the activity's decor
 * view. NATIVE graphics mode makes the draw calls produce real pixels.
 */
package com.norvinor.realname;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Starts the app in Robolectric and writes what its screen shows, dialogs included, to
 * target/screen.png: mvn test -Dtest=ShowScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        View screen = Robolectric.buildActivity(AiwuRealNameActivity.class).setup().get()
                .getWindow().getDecorView();
        // setup() has already laid out the decor view, so its width and height give the screen
        // size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : windows.getViewRootNames()) {
            roots.add(windows.getRootView(name));
        }
        // The activity's window (the base type) first, its dialogs on top.
        roots.sort(Comparator.comparingInt(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type));
        for (View window : roots) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // Only the alpha byte is set, giving translucent black: a dimAmount of 0.6 becomes
                // 153 << 24, drawn over the windows already painted.
                canvas.drawColor(Math.round(params.dimAmount * 255) << 24);
            }
            // Restoring after each window keeps one window's translation from shifting the next.
            int save = canvas.save();
            // Windows smaller than the screen (a dialog) stand in its middle.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
