/*
 * Unchecked exception whose message names the element, or "the XML definition" when element is
 * null, followed by the line number and the detail text; the line number is also kept in
 * lineNumber.
 */
package com.dranodex.crypto;

public final class XmlParseException extends RuntimeException
{
    private int lineNumber;

    public XmlParseException(String element, int lineNumber, String message)
    {
        super((new StringBuilder("XML Parse Exception during parsing of ")).append(element != null ? (new StringBuilder(String.valueOf(element))).append(" element").toString() : "the XML definition").append(" at line ").append(lineNumber).append(": ").append(message).toString());
        this.lineNumber = lineNumber;
    }
}
