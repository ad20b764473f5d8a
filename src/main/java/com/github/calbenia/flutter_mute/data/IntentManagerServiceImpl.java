package com.github.calbenia.flutter_mute.data;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.github.calbenia.flutter_mute.domain.IntentManagerService;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether the app may change the Do Not Disturb state, and opens the settings screen that grants it.
 */
public class IntentManagerServiceImpl implements IntentManagerService {
    private final NotificationManager notificationManager;

    public IntentManagerServiceImpl(@NotNull NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public boolean isAccessGranted() {
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    /**
     * Started as a new task, since the context may be the application context.
     */
    @Override
    public void launchSettings(@NotNull Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
