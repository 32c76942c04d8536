/*
 * A single callback that takes a file descriptor as a long and returns a boolean.
 */
package com.belrilix.core.mobile;

public interface Protector {
    public boolean protect(long fd);
}
