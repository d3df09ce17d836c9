/*
 * Callback that receives a search keyword string through doSearch.
 */
package com.dorrorix.kpop.ringtones.listener;

public interface SearchListener {
    void doSearch(String keyword);
}
