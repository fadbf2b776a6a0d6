// Stand-in for the card-reader vendor SDK's TLV tree node: tag and value in hex, and the nodes
// inside a constructed tag.
package com.bbpos.protocol;

import java.util.ArrayList;
import java.util.List;

public class TlvNode {
    public final String tag;
    public final String value;
    public final List<TlvNode> children = new ArrayList<TlvNode>();

    TlvNode(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }
}
