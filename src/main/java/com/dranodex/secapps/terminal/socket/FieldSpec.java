package com.dranodex.secapps.terminal.socket;

/**
 * One entry of a MessageLayouts layout: its tag, its type ("F" fixed default, "N"/"S" data) and
 * its value (the default of an "F" field, else an exact length such as "12" or a maximum such as "V40").
 */
public class FieldSpec {
    public final String tag;
    public final String type;
    public final String value;

    public FieldSpec(String tag, String type, String value) {
        this.tag = tag;
        this.type = type;
        this.value = value;
    }
}
