package com.lanmetra.thechurchapp;

/**
 * The home screen of a sub app (an app opened from within another, see {@link MainActivity#launch}),
 * a separate activity so that the app that opened it stays below it.
 */
public class SubAppMainActivity extends MainActivity
{
}
