package com.dranodex.crypto;

public final class XmlParseException extends RuntimeException
{
    private int lineNumber;

    public XmlParseException(String s, int i, String s1)
    {
        super((new StringBuilder("XML Parse Exception during parsing of ")).append(s != null ? (new StringBuilder(String.valueOf(s))).append(" element").toString() : "the XML definition").append(" at line ").append(i).append(": ").append(s1).toString());
        lineNumber = i;
    }
}
