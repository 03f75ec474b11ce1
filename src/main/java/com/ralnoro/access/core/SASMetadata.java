/*
 * Abstract class with no fields or methods; only subclasses can be instantiated.
 */
package com.ralnoro.access.core;

public abstract class SASMetadata {
}
