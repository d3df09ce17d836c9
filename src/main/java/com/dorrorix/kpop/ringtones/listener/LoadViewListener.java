/*
 * Callback that is handed an Android View through setListener.
 */
package com.dorrorix.kpop.ringtones.listener;

import android.view.View;

public interface LoadViewListener {
    void setListener(View view);
}
