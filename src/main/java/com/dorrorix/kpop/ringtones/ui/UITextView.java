package com.dorrorix.kpop.ringtones.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrorix.kpop.ringtones.listener.Event;
import com.dorrorix.kpop.ringtones.listener.EventListener;

/**
 * Search field with suggestions. Key releases and keyboard actions reach the event listener as
 * Event(current text, key event); for a keyboard action the key event's action is the IME action
 * id. The loading indicator shows while suggestions are filtered.
 */
public class UITextView extends AutoCompleteTextView {
    private EventListener<KeyEvent> eventListener;
    private ProgressBar loadingIndicator;

    public UITextView(Context context) {
        this(context, null);
    }

    public UITextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware key comes with its event and is passed on by onKeyUp.
                if (event != null) {
                    return false;
                }
                fireEvent(new KeyEvent(actionId, KeyEvent.KEYCODE_UNKNOWN));
                return true;
            }
        });
    }

    public void setEventListener(EventListener<KeyEvent> eventListener) {
        this.eventListener = eventListener;
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    private void fireEvent(KeyEvent keyEvent) {
        if (eventListener != null) {
            eventListener.onEvent(new Event<>(getText().toString(), keyEvent));
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyUp(keyCode, event);
        fireEvent(event);
        return handled;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        super.performFiltering(text, keyCode);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
