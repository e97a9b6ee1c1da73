package com.dalvevel.myappstore;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import store.StoreServer;

/** Starts the app as a user does, from its launcher, against the store stand-in of stubs/. */
abstract class StandInTest {
    static Path data;

    @Before
    public void startStandIn() throws Exception {
        // As on a device, where Retrofit calls back on the main thread
        System.setProperty("java.vm.name", "Dalvik");
        if (data == null) {
            data = Files.createTempFile("store-data", ".txt");
            int port = StoreServer.start(0, data).getAddress().getPort();
            System.setProperty("store.base.url", "http://127.0.0.1:" + port + "/store/");
        }
        Files.copy(Paths.get("stubs/store-data.txt"), data, REPLACE_EXISTING);
        // The system creates the manifest's providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static View row(MainActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void swipeDown(MainActivity activity) throws InterruptedException {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // What the widget calls when a pull passes its threshold
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    /** The launcher once it holds the PIN list. */
    static PinActivity launch() throws InterruptedException {
        PinActivity activity = Robolectric.buildActivity(PinActivity.class).setup().get();
        waitFor(() -> ReflectionHelpers.getField(activity, "validPins") != null);
        return activity;
    }

    static void enterPin(PinActivity activity, String pin) {
        ((EditText) activity.findViewById(R.id.pinEditText)).setText(pin);
        activity.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in with the PIN and opens the store that the launcher starts, once its list has loaded. */
    static ActivityController<MainActivity> openStore(String pin) throws InterruptedException {
        PinActivity launcher = launch();
        enterPin(launcher, pin);
        Intent store = shadowOf(launcher).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, store).setup();
        SwipeRefreshLayout swipe = controller.get().findViewById(R.id.swipeRefresh);
        waitFor(() -> !swipe.isRefreshing());
        return controller;
    }
}
