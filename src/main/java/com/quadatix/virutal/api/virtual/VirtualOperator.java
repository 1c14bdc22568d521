/*
 * Marker interface tagged RemoteInterface under the name "VirtualOperator"; it declares no
 * methods.
 */
package com.quadatix.virutal.api.virtual;

import com.quadatix.virutal.api.annotation.RemoteInterface;

@RemoteInterface(value = "VirtualOperator")
public interface VirtualOperator {
}
