/*
 * Declares an empty interface: Job has no methods or constants.
 */
package org.tortenor.mrem;

public interface Job {
}
