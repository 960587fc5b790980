package dk.brivelia.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Starts the app from its launcher against the server stand-in (the README's start command):
 * a new user logs in and sees the module cards.
 */
@RunWith(AppTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherLogsInAndShowsTheModules() throws Exception {
        DesktopApp app = (DesktopApp) RuntimeEnvironment.getApplication();
        TestServer.useIn(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // Nobody is logged in: the launcher hands over to the login screen
        Main_Activity start = Robolectric.buildActivity(Main_Activity.class, launch).setup().get();
        assertTrue(start.isFinishing());
        assertEquals(Login_Activity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // A wrong password keeps the user on the login screen
        Login_Activity login = TestServer.logIn(TestServer.USER, "wrong");
        assertTrue(!login.isFinishing() && !TestServer.loggedIn());

        login = TestServer.logIn(TestServer.USER, TestServer.PASSWORD);
        assertTrue(TestServer.loggedIn());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(Main_Activity.class.getName(), home.getComponent().getClassName());

        Main_Activity main = Robolectric.buildActivity(Main_Activity.class, home).setup().get();
        TestServer.waitFor(() -> ((GridView) main.findViewById(R.id.GridView_projectModules)).getChildCount() > 0);
        GridView grid = main.findViewById(R.id.GridView_projectModules);
        StringBuilder cards = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            cards.append(((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).get("title")).append(i + 1 < grid.getAdapter().getCount() ? ", " : "");
        System.out.println("Home screen of " + app.getString(R.string.app_name) + ": " + cards);
        assertEquals(10, grid.getAdapter().getCount());
    }
}
