package com.branovex.android.player;

/**
 * Descriptor holding a type, a scheme id URI, a value and an id.
 */
public class Descriptor
{
    private final int type;
    private final String schemeIdUri;
    private final String value;
    private final String id;

    /**
     * Values are stored as given, nulls included. All fields are final, so an instance never
     * changes.
     */
    public Descriptor(int type, String schemeIdUri, String value, String id)
    {
        this.type = type;
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.id = id;
    }
}
