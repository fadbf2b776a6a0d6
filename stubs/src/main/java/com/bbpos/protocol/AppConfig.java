// Stand-in for the card-reader vendor SDK's EMV application config record, one FF8242 node.
package com.bbpos.protocol;

class AppConfig {
    String tagDF824A;
    String tagDF824B;
    String tagDF824D;
    String tagDF824E;
    String tagDF824F;
    String tagDF8250;
    String capkIndex;
}
