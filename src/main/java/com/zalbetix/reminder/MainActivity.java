package com.zalbetix.reminder;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Écran de l'application web ; enregistre le plugin natif « Reminder ». */
public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ReminderPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
