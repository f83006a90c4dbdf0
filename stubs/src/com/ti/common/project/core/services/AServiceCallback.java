package com.ti.common.project.core.services;

/**
 * Stand-in for the host IDE's base class of service callbacks.
 */
public abstract class AServiceCallback implements IServiceCallback {
}
