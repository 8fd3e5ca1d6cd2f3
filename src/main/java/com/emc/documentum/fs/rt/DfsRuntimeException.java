package com.emc.documentum.fs.rt;

/**
 * Base of the DFS runtime's unchecked exceptions.
 */
public class DfsRuntimeException extends RuntimeException {
    public DfsRuntimeException(String message) {
        super(message);
    }

    public DfsRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
