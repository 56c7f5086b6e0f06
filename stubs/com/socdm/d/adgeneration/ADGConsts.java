// Stand-in for the AdGeneration SDK's ADGConsts (com.socdm.d.adgeneration, not served on Maven Central): the error codes its listeners hear.
package com.socdm.d.adgeneration;

public class ADGConsts {
    public enum ADGErrorCode {
        COMMUNICATION_ERROR,
        RECEIVED_FILLER
    }
}
