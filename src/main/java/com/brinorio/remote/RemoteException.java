package com.brinorio.remote;

import java.io.IOException;

/**
 * The server received a call and answered it with an error.
 */
public class RemoteException extends IOException {
    public RemoteException(String error) {
        super(error);
    }
}
