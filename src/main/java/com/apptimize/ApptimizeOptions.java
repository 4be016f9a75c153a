package com.apptimize;

/**
 * The options that the library was started with.
 */
public class ApptimizeOptions {
}
