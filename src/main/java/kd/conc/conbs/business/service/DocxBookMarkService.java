/*
 * Declares a public class in the service package with no members.
 */
package kd.conc.conbs.business.service;

public class DocxBookMarkService {
}
