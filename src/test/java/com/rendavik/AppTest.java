package com.rendavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.rendavik.model.user;
import com.rendavik.util.MyUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stub.Backend;

/**
 * Runs the app under Robolectric against the backend stand-in, reached as the JVM's HTTP proxy.
 * Each test starts from the stand-in's seeded state, signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Backend backend;

    @Before
    public void freshBackend() throws Exception {
        if (backend == null) {
            backend = new Backend(1);
            backend.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        backend.reset();
        backend.releaseVersion = 1;
    }

    /** Signs in as a seeded user, as a successful login leaves it. */
    protected static void signIn(String userId) {
        Backend.User u = backend.users.get(userId);
        MyUtils.dell_userinfo(RuntimeEnvironment.getApplication());
        MyUtils.save_userinfo(RuntimeEnvironment.getApplication(), new user(u.id, "", u.phone, u.name, "", "", "", ""));
        MyUtils.SaveLoginState(RuntimeEnvironment.getApplication(), true);
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached; latest toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets answers that may still come arrive for a while (real time). */
    protected static void settle(long millis) {
        long until = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next screen the activity started, checked to be of the given class. */
    protected static Intent started(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    protected static Intent waitStarted(Activity from, Class<?> cls) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null);
        return started(from, cls);
    }

    /** The app's own adapter behind a pull-to-refresh list (without its header and footer rows). */
    protected static Adapter rows(View root, int id) {
        Adapter a = ((PullToRefreshListView) root.findViewById(id)).getRefreshableView().getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    protected static Adapter rows(Activity activity, int id) {
        return rows(activity.getWindow().getDecorView(), id);
    }

    /** Lays out row i of the list as the list would and returns its view. */
    protected static View row(View root, int id, int i) {
        ListView lv = ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
        return rows(root, id).getView(i, null, lv);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends a pull on the list past its threshold: the library then calls the app's listener. */
    protected static void pull(View root, int id, boolean up) {
        PullToRefreshBase<?> lv = (PullToRefreshBase<?>) root.findViewById(id);
        try {
            for (Object[] f : new Object[][] {{"mIsBeingDragged", true}, {"mState", State.RELEASE_TO_REFRESH},
                    {"mCurrentMode", up ? Mode.PULL_FROM_END : Mode.PULL_FROM_START}}) {
                Field field = PullToRefreshBase.class.getDeclaredField((String) f[0]);
                field.setAccessible(true);
                field.set(lv, f[1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    protected static void pull(Activity a, int id, boolean up) {
        pull(a.getWindow().getDecorView(), id, up);
    }

    /**
     * The device's media scanner, which turns a camera intent's file output into a content uri.
     * Robolectric has none.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /** Answers the camera (request 1) with a photo at the output it was given, as a camera app does. */
    protected static void takePhoto(Activity a) throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), Backend.image(Color.RED));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The uploaded bytes are the 32x32 picture of that colour that the test gave the app. */
    protected static void assertPicture(byte[] bytes, Color color) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        assertEquals(32, img.getWidth());
        Color c = new Color(img.getRGB(16, 16));
        assertTrue(Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen())
                + Math.abs(c.getBlue() - color.getBlue()) < 60);
    }

    /** Answers the cropper started for request 3: a green picture at the output it was given. */
    protected static void crop(Activity a) throws Exception {
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Files.write(new File(((Uri) crop.getParcelableExtra("output")).getPath()).toPath(), Backend.image(Color.GREEN));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** Presses a button of the latest alert dialog. */
    protected static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the amount into the open amount dialog and presses its yes button. */
    protected static Dialog enterAmount(String amount) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.et_money)).setText(amount);
        d.findViewById(R.id.bt_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }
}
