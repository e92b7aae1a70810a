package com.lt.econimics.datacenter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p/>
 * 参数内容格式，默认为content_type
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ProtcolParam {
    /**
     * Read at runtime, so the value stays available by reflection; with no value given, the
     * parameter is sent as content_type.
     */
    String value() default "content_type";
}
