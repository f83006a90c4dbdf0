package com.ti.common.project.core.services;

/**
 * Stand-in for the host IDE's service callback, through which project services report errors.
 */
public interface IServiceCallback {

    void handleError(String errMsg, int errCode, Object... args);
}
