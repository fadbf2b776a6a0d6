// Stand-in for the card-reader vendor SDK's BER-TLV parser. Tags are read in uppercase hex; a
// constructed tag (bit 0x20 of its first byte) also gets its content parsed as children. Parsing
// stops at the first item that runs past the data, keeping what came before.
package com.bbpos.protocol;

import java.util.ArrayList;
import java.util.List;

public class TlvParser {
    public static List<TlvNode> parse(String hex) {
        List<TlvNode> nodes = new ArrayList<TlvNode>();
        int i = 0, n = hex.length() / 2;
        while (i < n) {
            int start = i;
            if ((at(hex, i++) & 0x1F) == 0x1F) {
                while (i < n && (at(hex, i++) & 0x80) != 0) {
                }
            }
            int tagEnd = i;
            if (i >= n) break;
            int length = at(hex, i++);
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count && i < n; k++) length = length << 8 | at(hex, i++);
            }
            if (i + length > n) break;
            TlvNode node = new TlvNode(hex.substring(start * 2, tagEnd * 2).toUpperCase(), hex.substring(i * 2, (i + length) * 2));
            if ((at(hex, start) & 0x20) != 0) node.children.addAll(parse(node.value));
            nodes.add(node);
            i += length;
        }
        return nodes;
    }

    public static TlvNode find(List<TlvNode> nodes, String tag) {
        for (TlvNode node : nodes) {
            if (node.tag.equalsIgnoreCase(tag)) return node;
        }
        return null;
    }

    private static int at(String hex, int index) {
        return Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
    }
}
