package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform's string utility, handing on to commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
