package com.drataza.lvgr;

/**
 * Base of the cameraman's control-channel connector: a thread that connects, reports join errors
 * to its listener and can be closed.
 */
abstract class ClientSocketEvents extends Thread {

    /**
     * Reasons: 202 join failed, 203 join timed out.
     */
    interface JoinErrorListener {
        /**
         * CameramanJoinErrorListener ignores any reason other than 202 and 203.
         */
        void onJoinError(int reason);
    }

    public abstract void close();

    public abstract void setListener(JoinErrorListener listener);
}
