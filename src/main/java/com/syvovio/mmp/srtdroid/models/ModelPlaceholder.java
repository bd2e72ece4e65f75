/*
 * An empty final class with no fields or methods to run.
 */
package com.syvovio.mmp.srtdroid.models;

public final class ModelPlaceholder {

}
