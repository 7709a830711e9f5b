/*
 * Declares an empty helper class with no members.
 */
package kd.conc.conbs.business.helper;

public class WebOfficeFormHelper {
}
