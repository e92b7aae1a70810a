/*
 * Declares a public class JsonUtil that has no fields or methods.
 */
package com.lt.econimics.utils;

public class JsonUtil {

}
