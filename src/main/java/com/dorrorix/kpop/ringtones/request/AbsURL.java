/*
 * Base for URL builders, whose string form is whatever url() returns.
 */
package com.dorrorix.kpop.ringtones.request;

public abstract class AbsURL {

    @Override
    public String toString() {
        return url();
    }

    public abstract String url();
}
