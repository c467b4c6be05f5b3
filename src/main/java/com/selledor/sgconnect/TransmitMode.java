/*
 * Two transmit modes with integer codes. SGDevice only sends sensor start and stop commands in
 * ASYNCH mode.
 */
package com.selledor.sgconnect;

    public enum TransmitMode{
        PINGPONG (0),
        ASYNCH (1);

        public final int value;

        TransmitMode(int value){
            this.value = value;
        }
    }
