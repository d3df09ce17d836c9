/*
 * Callback that receives a single Ringtone model object through onListener.
 */
package com.dorrorix.kpop.ringtones.listener;

import com.dorrorix.kpop.ringtones.model.Ringtone;

public interface PutRingtoneListener {
    void onListener(Ringtone ringtone);
}
