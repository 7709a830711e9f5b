/*
 * Declares a public helper class that has no fields or methods.
 */
package kd.conc.conbs.business.helper;

public class PerformWarnInfoHelper {
}
