package com.renmero.info;

public final class BuildConfig
{
    public static final boolean DEBUG = false;
}
