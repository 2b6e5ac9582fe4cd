package com.oracle.swm;

/**
 * Installation steps in the order they occur.
 */
public enum SuiteInstallStage {
    /** Current operation step: downloading suite descriptor. */
    DOWNLOADING_DESCRIPTOR,
    
    /** Current operation step: downloading suite JAR. */
    DOWNLOADING_BODY,
    
    /** Current operation step: downloading suite data. */
    DOWNLOADING_DATA,
    
    /** Current operation step: verifying suite. */
    VERIFYING,
    
    /** Current operation step: storing installed suite. */
    STORING,
    
    /** Current operation step: done. */
    DONE;
    
    /**
     * Maps a numeric step 0 to 5 onto a stage in declaration order; any other value throws
     * IllegalArgumentException.
     */
    public static SuiteInstallStage valueOf(int step) {
        switch(step) {
            case 0  : return SuiteInstallStage.DOWNLOADING_DESCRIPTOR;
            case 1  : return SuiteInstallStage.DOWNLOADING_BODY;
            case 2  : return SuiteInstallStage.DOWNLOADING_DATA;
            case 3  : return SuiteInstallStage.VERIFYING;
            case 4  : return SuiteInstallStage.STORING;
            case 5  : return SuiteInstallStage.DONE;
            default : throw  new IllegalArgumentException();
        }
    }
}
