// Stand-in for the obfuscated wheel-picker library's change listener (no registry serves it).
package com.a;

public interface e {
    /** Called when the wheel's current item changes from oldValue to newValue. */
    void a(j wheel, int oldValue, int newValue);
}
