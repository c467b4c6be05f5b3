package com.selledor.sgconnect;

//These states are used during device scanning to track a connection's progress.
public enum ConnTestState {
    /**
     * The ints follow the order of a test's progress.
     */
    NeedTest(0),         //Identification should commence.
    Testing(1),          //ID Test processing. Dont start.
    TestComplete(2);     //ID Test complete. Do not redo Identification.

    public final int value;
    ConnTestState(int value){
        this.value = value;
    }
}
