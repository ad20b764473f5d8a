package com.pritelio.client.extensions;

import android.text.Editable;
import android.text.TextWatcher;

import org.jetbrains.annotations.Nullable;

/**
 * No-op versions of all three callbacks, so subclasses override only the ones they need.
 */
public class TextWatcherImpl implements TextWatcher {

    @Override
    public void beforeTextChanged(@Nullable CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(@Nullable CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(@Nullable Editable editable) {

    }
}
