/*
 * Starts an activity, chosen by the activity system property, under Robolectric with native
 * graphics. It prints the content view tree, reports any activity that was started in turn, and
 * writes a PNG of the window's decor view. The main looper is idled before the screen is read, so
 * queued start-up work shows both in the printout and in the picture.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: opens the activity named by the "activity" property, prints
 * what its screen shows and saves a screenshot under target/.
 * mvn test -Dtest=StartApp [-Dactivity=com.syvovio.mmp.syncplayer.MainActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With no -Dactivity property, the launcher's MainActivity opens.
        String name = System.getProperty("activity", "com.syvovio.chassistant.MainActivity");
        // A name that is not a loadable class throws ClassNotFoundException, and a class that is
        // not an Activity throws ClassCastException.
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        host.VideoCodecs.installDecoder(true);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View content = activity.findViewById(android.R.id.content);
        System.out.println("screen of " + name + (activity.isFinishing() ? " (finishing)" : ""));
        print(content, "");
        // Null when the activity started nothing; otherwise the class it tried to open is printed.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            System.out.println("it started " + next.getComponent().getClassName());
        }

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so the
        // decor view must have been laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must exist there.
        File file = new File("target/screenshot-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Prints one line per view, depth first, indenting each level by two spaces; for example, a
     * TextView with id title showing Hi prints as TextView #title "Hi".
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
