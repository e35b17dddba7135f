// Stand-in for FastBle's BleWriteCallback, written for this project: the answer to a
// characteristic write, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    /** current of total packets written; justWrite is the packet just sent. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
