/*
 * Sets up process-wide state when the application starts. It stores the application context and a
 * channel string in static fields for other classes, initializes Firebase, and then replaces the
 * default uncaught-exception handler with one that wraps the previous handler. Exceptions whose
 * own message contains "google.android.gms" are only logged. All other exceptions are recorded to
 * Crashlytics and passed to the earlier handler, or end the process with status 2 if there was
 * none.
 */
package com.valratia.main;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valratia.main.Util.UtilSystem;

public class App extends Application {

    /**
     * Null until onCreate runs; GooglePayBillingClient builds its purchaseData-path billing client
     * from this context.
     */
    public static Context mAppContext;

    public static String mChannel;


    @Override
    public void onCreate() {
        super.onCreate();

        mAppContext = getApplicationContext();

        // Read once at startup from the application context and kept for the process lifetime.
        mChannel = UtilSystem.getChannel(mAppContext);

        // The previous default handler is read after this call and before the replacement is
        // installed, so the new handler can delegate to it.
        FirebaseApp.initializeApp(this);

        // 保存原有的默认异常处理器
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // 设置默认异常处理器
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // A handled exception returns here without Crashlytics or the earlier handler, so
            // neither sees it.
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // 检查是否为特定异常并处理
                if (!handleException(e)) {
                    // 如果没有处理异常，继续记录到 Firebase Crashlytics
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // 调用默认异常处理器
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(t, e);
                    } else {
                        // 如果没有默认的异常处理器，终止应用程序
                        System.exit(2);
                    }
                }
            }
        });
    }

    private boolean handleException(Throwable throwable) {
        // 检查异常是否与 Google Play Services 相关
        if (isGmsRelatedException(throwable)) {
            Log.e("GmsException", "Gms-related exception caught", throwable);
            return true; // 表示异常已经被处理
        }
        return false; // 表示异常未被处理
    }

    /**
     * Only the top-level message is checked, not the causes; a null message gives false, and a
     * message such as "...com.google.android.gms..." gives true.
     */
    private boolean isGmsRelatedException(Throwable throwable) {
        // 判断异常信息是否与 Google Play Services 相关
        return throwable.getMessage() != null && throwable.getMessage().contains("google.android.gms");
    }
}
