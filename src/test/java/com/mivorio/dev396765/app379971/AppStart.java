package com.mivorio.dev396765.app379971;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (not part of the test run): opens the launcher, or the station
 * named by -Dstation=RadioNNNNN, and prints what the screen shows. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String station = System.getProperty("station", "");
        // An empty property opens the launcher; otherwise the value must name an Activity class in
        // this package, or Class.forName or asSubclass throws.
        Activity screen = station.isEmpty() ? host.launcher().get()
                : host.open(Class.forName(getClass().getPackage().getName() + "." + station).asSubclass(Activity.class)).get();
        System.out.println("== " + screen.getTitle());
        for (String text : AppHost.visibleTexts(screen.getWindow().getDecorView())) System.out.println(text);
    }
}
