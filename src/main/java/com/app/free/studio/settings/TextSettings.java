package com.app.free.studio.settings;

/** Started beside the lock overlay on API 27 and later. */
public class TextSettings extends FullSettings {
}
