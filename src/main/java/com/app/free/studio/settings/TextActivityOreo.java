package com.app.free.studio.settings;

/** Opened from the lock screen by openTextActivity on API 26 and later. */
public class TextActivityOreo extends FullSettings {
}
