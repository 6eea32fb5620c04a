/*
 * Checks under Robolectric what the application's start leaves behind: the shared context, a
 * channel equal to the build flavour and a registered Firebase app. It also checks how the default
 * uncaught-exception handler installed in onCreate sorts crashes into swallowed and passed on.
 */
package com.valratia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartKeepsContextChannelAndFirebase() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app, App.mAppContext);
        assertEquals(BuildConfig.FLAVOR, App.mChannel);
        assertFalse(FirebaseApp.getApps(app).isEmpty());
    }

    @Test
    public void gmsCrashesAreSwallowedOthersPassedOn() {
        List<Throwable> passedOn = new ArrayList<>();
        // The handler in place before is kept so the finally block can put it back; otherwise
        // later tests in the same JVM would run with this test's recording lambda.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Set before onCreate so that whatever handler the application installs finds this
        // recording lambda as the previous one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            RuntimeEnvironment.getApplication().onCreate();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            RuntimeException other = new RuntimeException("other");

            // A message naming com.google.android.gms.internal is expected to be logged once under
            // the GmsException tag and never reach passedOn.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("com.google.android.gms.internal failed"));
            handler.uncaughtException(Thread.currentThread(), other);

            assertEquals(Arrays.asList(other), passedOn);
            assertEquals(1, ShadowLog.getLogsForTag("GmsException").size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
