package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import com.soldeto.memo.HotLineMemo;

/**
 * The start: the phone launcher's part under Robolectric, the app's host here. It resolves the
 * manifest's MAIN/LAUNCHER activity and starts it, with the stand-in providers registered and
 * the app's data folder present as on a phone, then does the same for each screen the app opens
 * on top. For each screen it prints what it shows and writes a picture under target/. With
 * -Dstart.memo=NUMBER it then also opens the floating memo window for that number, as a row's
 * memo button does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        new File("/data/data/com.soldeto/files").mkdirs();
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SmsStandIn.class, "sms");

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        while (intent != null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            ShadowLooper.idleMainLooper();
            show(activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"", activity.getWindow().getDecorView());
            intent = shadowOf(activity).getNextStartedActivity();
        }

        String memoNumber = System.getProperty("start.memo");
        if (memoNumber != null) {
            Intent memo = new Intent("com.action.MINI_MODE_SERVICE").setClassName("com.soldeto", HotLineMemo.class.getName())
                    .putExtra("number", memoNumber).putExtra("launchtype", 0);
            Robolectric.buildService(HotLineMemo.class, memo).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            show("HotLineMemo", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
    }

    private static void show(String screen, View decor) throws Exception {
        System.out.println("Screen: " + screen);
        print(decor, "  ");
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/start-" + screen.split(" ")[0] + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), view.getClass().getSimpleName().endsWith("ListView") ? indent + "| " : indent);
            }
        }
    }
}
