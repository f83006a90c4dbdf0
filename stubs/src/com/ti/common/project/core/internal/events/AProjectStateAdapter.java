package com.ti.common.project.core.internal.events;

/**
 * Stand-in for the host IDE's adapter base of project state listeners; the host's project state
 * events themselves are not modelled here.
 */
public abstract class AProjectStateAdapter {
}
