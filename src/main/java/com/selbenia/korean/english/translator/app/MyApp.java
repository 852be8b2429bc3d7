/*
 * Stores the application context at process start for static access; getContext() returns null
 * before onCreate runs.
 */
package com.selbenia.korean.english.translator.app;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
