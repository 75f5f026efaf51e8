package com.dalnerel.interinsuranceDev;

/** SKELETON: to be written (issue 7). */
public class PlayerLoader {
    public interface PlayerCallback {
        void onError(String message, int errorCode);
        void onLoaded(Player player);
    }
}
