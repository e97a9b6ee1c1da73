package com.dalvevel.myappstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends StandInTest {

    @Test
    public void listsTheResellersApps() throws Exception {
        install("com.example.weather");
        MainActivity activity = openStore("1234").get();

        assertEquals("Union Store - Mario", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Abilita l'installazione da fonti sconosciute nelle impostazioni", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.dalvevel.myappstore"), settings.getData());

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        View notes = row(activity, 0);
        assertEquals("Note Veloci", text(notes, R.id.tvName));
        assertEquals("v1.2 • 1 KB", text(notes, R.id.tvVersion));
        assertEquals("Appunti sempre a portata di mano", text(notes, R.id.tvDescription));
        assertEquals("SCARICA", text(notes, R.id.btnAction));
        ImageView icon = notes.findViewById(R.id.ivIcon); // the placeholder until the stand-in's icon loads
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ic_app_placeholder);
        assertEquals("APRI", text(row(activity, 1), R.id.btnAction));
    }

    @Test
    public void swipeReloadsAndResumeUpdatesInstalledApps() throws Exception {
        ActivityController<MainActivity> store = openStore("1234");
        Files.write(data, "app\tMario\t9\tBussola\tcom.example.compass\t1.0\t1\tblue.png\tnotes.apk\t1 KB\tNord\t2026-12-10\n"
                .getBytes(), StandardOpenOption.APPEND);
        swipeDown(store.get());
        assertEquals("Bussola", text(row(store.get(), 2), R.id.tvName));

        install("com.example.compass");
        store.pause().resume();
        assertEquals("APRI", text(row(store.get(), 2), R.id.btnAction));
    }

    @Test
    public void failedLoadShowsError() throws Exception {
        MainActivity activity = openStore("1234").get();
        Files.delete(data);
        swipeDown(activity);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore caricamento: "));
    }
}
