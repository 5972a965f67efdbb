package app.attrs;

// Attribute resource ids of a styleable group.
public final class AttrIds {
    /**
     * Entries are read by position, so their order must not change.
     */
    public static final int[] ids = {2130903650, 2130903651, 2130903652, 2130903653, 2130903654, 2130903655, 2130903656};
}
