/*
 * Checks which options-menu items the branded build shows on MainActivity and on a view, and what
 * each item does, as the sign-up setting is switched between steps. The single test enrols against
 * a stub server and sets a clock offset so the first sync fails and MainActivity shows its retry
 * button. It then syncs into ViewActivity. titles reads the top activity's visible menu items into
 * one list string, which is compared whole, order included.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Menu;

import com.brinorio.host.Device;
import com.brinorio.host.Servers;
import com.brinorio.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The options menu of MainActivity and of the views, in the branded build. */
@RunWith(LoginTest.Branded.class)
public class MenuTest {
    private StubServer server;
    private final Device device = new Device(null);
    /**
     * The context is read once and shared by Env calls and string lookups.
     */
    private final Context context = device.getContext();

    @After
    public void stop() {
        server.stop();
    }

    /** The titles of the top activity's visible options-menu items. */
    private String titles() {
        // Hidden items are skipped and menu order is kept, e.g. "[Error, Synchronize, Diagnostics,
        // Sign out]".
        List<String> titles = new ArrayList<String>();
        Menu menu = device.menu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        return titles.toString();
    }

    @Test
    public void menuSyncsShowsDiagnosticsAboutAndHelp_reEnrols_signsOutAfterConfirmation() throws Exception {
        server = Servers.start(null);
        Servers.enrol(server, context);
        // Sign-ups are switched on before launch, so the first menus checked are the sign-up
        // variants.
        Env.getSettings(context).setUseSignUps(true);
        server.setClockOffsetMillis(60 * 60 * 1000L); // the first sync fails: MainActivity shows its retry and menu
        device.launch(device.launcherIntent());
        device.find("btnInitSyncRetry");
        assertEquals("[Error, Synchronize, Diagnostics, Sign out]", titles());
        device.menu("Sign out");
        // Cancelling the confirmation must leave the device enrolled.
        device.tap("Cancel");
        assertTrue(Env.isEnrolled(context));
        // With the offset cleared, the next Synchronize succeeds and ViewActivity opens.
        server.setClockOffsetMillis(0);
        device.menu("Synchronize");
        device.top(ViewActivity.class);

        // with sign-ups there is no About, and the diagnostics screen offers no re-enrolment
        assertEquals("[Synchronize, Diagnostics, Help, Sign out]", titles());
        device.menu("Help");
        assertTrue(device.screen().contains(context.getString(R.string.text_help)));
        device.tap("OK");
        device.menu("Diagnostics");
        assertFalse(titles().contains("Re-enroll"));
        device.back();

        // With sign-ups off, About and Re-enroll are expected to be offered.
        Env.getSettings(context).setUseSignUps(false);
        device.menu("About");
        assertTrue(device.screen().contains("Registered to Sam Sample"));
        device.tap("OK");
        device.menu("Re-enroll");
        device.top(EnrollActivity.class);
        // Leaves EnrollActivity so the view's menu is on top again.
        device.back();

        Env.getSettings(context).setUseSignUps(true);
        device.menu("Sign out");
        device.tap("OK");
        device.top(LandingActivity.class);
        // Confirming Sign out is expected to open LandingActivity and clear enrolment.
        assertFalse(Env.isEnrolled(context));
    }
}
