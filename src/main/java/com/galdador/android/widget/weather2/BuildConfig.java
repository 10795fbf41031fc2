package com.galdador.android.widget.weather2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
