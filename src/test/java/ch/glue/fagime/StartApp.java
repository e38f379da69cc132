package ch.glue.fagime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import backend.TransitBackend;
import ch.glue.fagime.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The app's start under Robolectric, its host (the README's start command): the Application from
 * the manifest, the launcher activity of the manifest launched and resumed (followed to the screen
 * it opens when it finishes at once, as the splash does), the screen's visible texts printed and a
 * picture of it written to target/start.png. Without a backend setting, the backend stand-in runs
 * in-process. With start.from and start.to, the start screen searches the connections between
 * those places first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty(HttpHelper.BACKEND_PROPERTY) == null) {
            System.setProperty(HttpHelper.BACKEND_PROPERTY, TransitBackend.start(0).baseUrl());
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest declares no launcher activity yet");
        }
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // A launcher screen that only opens the next one and finishes (the splash) is followed.
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            launcher = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(launcher, next).setup().get();
        }
        String from = System.getProperty("start.from"), to = System.getProperty("start.to");
        if (from != null && to != null) {
            searchConnections(activity, from, to);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        printTexts(screen);

        int width = 1080, height = 1920;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * A connection search as a user makes it on the start screen: each place typed into its field
     * and the first place suggested tapped, then the search; waits for the connections.
     */
    private static void searchConnections(Activity activity, String from, String to) throws Exception {
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        int[] fields = {R.id.eVonText, R.id.eNachText};
        String[] places = {from, to};
        for (int i = 0; i < 2; i++) {
            EditText field = activity.findViewById(fields[i]);
            field.requestFocus();
            await(() -> suggestions(activity) != null);
            field.setText(places[i]);
            await(() -> suggestions(activity).isShown() && suggestions(activity).getAdapter().getCount() > 0);
            suggestions(activity).performItemClick(null, 0, 0);
            await(() -> true);
        }
        activity.findViewById(R.id.search).performClick();
        await(() -> activity.findViewById(R.id.main_connection) != null
                && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    private static ListView suggestions(Activity activity) {
        return activity.findViewById(R.id.container).findViewById(R.id.listView);
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
