/*
 * Callback that receives a boxed Integer position, which can be null.
 */
package com.dorrorix.kpop.ringtones.listener;

public interface FragmentListener {
    void onListener(Integer position);
}
