/*
 * Declares only a logger and two private string constants; it has no methods.
 */
package kd.conc.conbs.business.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 范本在线编辑帮助类
 * 
 */
public class ModelContractOfficeHelper {

	private static final Log log = LogFactory.getLog(ModelContractOfficeHelper.class);

	private final static String WEBOFFICE = "webofficeap";

	private final static String LOAD_WEB_OFFICE = "loadweboffice";

}
