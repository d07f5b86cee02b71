/*
 * Robolectric tests of how the app starts and which screen it routes to. One test walks a fresh
 * install from SplashActivity through MainActivity to LoginActivity and saves a screenshot of the
 * login screen. Another signs in as a fleet driver through the login flow that AppTestBase shares.
 * A third writes a stored login for each role into INSP_PREF and checks which home MainActivity
 * opens.
 */
package com.galvirix.ilm.newpark;

import android.content.Intent;
import android.os.Looper;

import com.galvirix.ilm.newpark.carrier.activities.CarrierActivity;
import com.galvirix.ilm.newpark.fleet_driver.activities.DriverHomeActivity;
import com.galvirix.ilm.newpark.mud_engineer.activities.MudEngineerActivity;
import com.galvirix.ilm.newpark.non_fleet_driver.activities.NonFleetDriverHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's start and where it routes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void freshInstallEndsOnLogin() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Moves the main looper three seconds ahead; only after that is MainActivity expected
        // among the started activities.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Built with the intent the splash sent; with no login stored in this test, MainActivity
        // is expected to start LoginActivity.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // An always-true condition makes waitFor idle the looper once for 50 ms, so pending UI
        // work runs before the screenshot.
        waitFor(() -> true);
        screenshot(activity, "app-start");
    }

    @Test
    public void driverLoginRoutesToDriverHome() {
        Intent home = login("DRIVER", "NRCORP.DRIVER1", "driver1");
        assertEquals(com.galvirix.ilm.newpark.fleet_driver.activities.DriverHomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void storedLoginOfEachRoleRoutesToItsHome() {
        String[][] homes = {{"DRIVER", DriverHomeActivity.class.getName()}, {"NON_FLEET_DRIVER", NonFleetDriverHomeActivity.class.getName()},
                {"CARRIER", CarrierActivity.class.getName()}, {"MUD_ENGINEER", MudEngineerActivity.class.getName()}};
        for (String[] roleHome : homes) {
            // Each pass overwrites the same keys, so only USER_TYPE differs between roles; commit
            // writes before MainActivity reads them.
            context.getSharedPreferences("INSP_PREF", 0).edit().putBoolean("IS_LOGGED_IN", true).putString("USER_TYPE", roleHome[0])
                    .putString("DOMAIN", "NRCORP").putString("AUTH_CODE", "TlJDT1JQLlVTRVI6cHc=").commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            // nextStarted removes the oldest unread started intent, so this passes only when
            // MainActivity's first start is the home.
            assertEquals(roleHome[1], nextStarted().getComponent().getClassName());
        }
    }
}
