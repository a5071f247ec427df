package org.pentaho.platform.api.mt;

/**
 * Stand-in for the Pentaho platform's tenant (the host's API); this plug-in uses it only as a
 * parameter type.
 */
public interface ITenant {
}
