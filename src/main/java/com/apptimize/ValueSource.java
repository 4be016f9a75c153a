package com.apptimize;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The values in force for this app user, by the name of their test or variable.
 */
public class ValueSource extends ConcurrentHashMap<String, TestValue> {
}
