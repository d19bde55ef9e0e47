/*
 * Boots one screen and reports what it shows. start() first grants both location permissions, then
 * takes the activity class from the screen system property or from launcher(), and runs it through
 * setup(). Next it drains the app's disk thread through TestProcess.onDisk and idles the main
 * looper until the screen settles. Finally it prints the view tree through print and idName, and
 * draws the decor view into a PNG.
 */
package su.selralia.forestplaces;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): boots the app under Robolectric, its host here. It starts the
 * launcher screen (MapActivity), or the screen named by -Dscreen=, with the location permission
 * granted as a user would, saves a picture of the screen under target/ and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the screen finds them at creation.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // An empty value selects the launcher. Otherwise it is a simple class name in the ui
        // package, so -Dscreen=BackupActivity loads su.selralia.forestplaces.ui.BackupActivity,
        // and asSubclass throws ClassCastException for a class that is not an Activity.
        String screen = System.getProperty("screen", "");
        Class<? extends Activity> screenClass = screen.isEmpty() ? launcher(app)
                : Class.forName("su.selralia.forestplaces.ui." + screen).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(screenClass).setup().get();
        // The disk work the screen queued and Room's queries answer on other threads: take what
        // they post back until the main looper has stayed quiet for half a second.
        for (int i = 0, quiet = 0; i < 400 && quiet < 10; i++) {
            // The empty task only completes after everything queued on the disk thread before it,
            // so any results that work posts are already waiting in the looper.
            TestProcess.onDisk(() -> { });
            Thread.sleep(50);
            // Any busy check resets the count, so ten idle checks in a row at 50 ms each make the
            // half second. The loop is capped at 400 rounds, about 20 seconds of sleep.
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + screenClass.getName() + ", title \"" + activity.getTitle() + "\"");
        print(root, "");
        // The bitmap takes the decor view's laid-out size in pixels; at xhdpi one dp is two
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, and named after the activity, so each screen
        // overwrites its own earlier picture.
        File png = new File("target", screenClass.getSimpleName() + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png);
    }

    private static Class<? extends Activity> launcher(Application app) throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // The first activity in this package that answers MAIN with LAUNCHER wins; MapActivity is
        // used by name only when nothing resolves.
        String name = found.isEmpty() ? "su.selralia.forestplaces.ui.MapActivity" : found.get(0).activityInfo.name;
        return Class.forName(name).asSubclass(Activity.class);
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, two more spaces per level.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    /**
     * Returns the id's resource entry name. An id with no entry, such as one from
     * View.generateViewId, makes getResourceEntryName throw a RuntimeException, and the bare
     * number is printed instead.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
