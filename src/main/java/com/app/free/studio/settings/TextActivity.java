package com.app.free.studio.settings;

/** Opened from the lock screen by openTextActivity below API 26. */
public class TextActivity extends FullSettings {
}
