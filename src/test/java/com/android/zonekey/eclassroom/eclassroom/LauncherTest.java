/*
 * Checks that the running application is the app's own App class and that the package's launcher
 * intent points at the login screen. It then builds that screen from the intent and confirms that
 * its login button and settings entry exist. No backend is involved.
 */
package com.android.zonekey.eclassroom.eclassroom;

import android.content.Intent;

import com.android.zonekey.eclassroom.eclassroom.App.App;
import com.android.zonekey.eclassroom.eclassroom.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheLoginScreenInTheApp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // getLaunchIntentForPackage resolves the activity declared with the main launcher filter
        // in the manifest.
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), main.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        assertNotNull(login.findViewById(R.id.login_btn));
        assertNotNull(login.findViewById(R.id.setting_tv));
    }
}
