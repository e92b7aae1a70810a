/*
 * Empty abstract base type that Forcast, PkTopic, Stock and Weibo extend.
 */
package com.lt.econimics.model;

public abstract class DataObject {
}
