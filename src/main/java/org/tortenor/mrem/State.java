/*
 * Two-valued state of a context, used by the observation classes.
 */
package org.tortenor.mrem;

public enum State {
	On,
	Off
}
