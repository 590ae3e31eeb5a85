package com.drataza.lvgr;

import java.io.Serializable;

/**
 * Holds a name and a lazily cached copy of it.
 */
final class CachedName implements Serializable {

    private static final long serialVersionUID = -6972093906372953426L;
    private String cachedValue = null;
    private final String value;

    /**
     * Constructor
     * 
     * @param value Value
     */
    CachedName(String value) {
        this.value = value;
    }

    /**
     * Get value
     * 
     * @return Value
     */
    public final String getValue() {
        return this.value;
    }

    /**
     * Resolve value
     * 
     * @return Resolved cached value
     */
    public final String resolve() {
        // A null value is never cached, so every call returns null again.
        if (this.cachedValue == null) {
            this.cachedValue = this.value;
        }
        return this.cachedValue;
    }
}
