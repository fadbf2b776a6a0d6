// Stand-in for the card-reader vendor SDK's audio pulse-table entry (com.bbpos.bbdevice001.ab),
// which com.bbpos.b.o passes on; the vendor SDK's fields are not used by any caller here.
package com.bbpos.bbdevice001;

public class ab {
}
