// Stand-in for the card-reader wrapper SDK's audio pulse-table entry (com.bbpos.b.b), handed to the
// app listener; no caller here reads its fields.
package com.bbpos.b;

public class b {
}
