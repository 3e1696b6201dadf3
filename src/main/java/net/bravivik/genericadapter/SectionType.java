package net.bravivik.genericadapter;

/**
 * Maps each row kind to the int RecyclerView uses as its view type.
 */
public enum SectionType
{
    CertItem(1);

    private final int value;

    SectionType(int value) {
        this.value = value;
    }

    /**
     * Returns null for unmatched values, such as the -1 the adapter reports for out-of-range
     * positions.
     */
    public static SectionType fromValue(int value) {
        for (SectionType sectionType : values()) {
            if (sectionType.value == value) {
                return sectionType;
            }
        }
        return null;
    }

    /**
     * An overload, not Object.equals. It is true when the given int maps to this constant.
     */
    public boolean equals(int value) {
        return this == fromValue(value);
    }
    public int getValue() { return value; }
}
