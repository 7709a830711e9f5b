package kd.conc.conbs.common.consts;

/**
 * 
 * 构件定义 常量类
 */
public class ComponentDefineConst {
	
	/**
	 * 构件定义对应单据名称
	 */
	public static final String COMPONENT_ENTITY = "componententity";

}
