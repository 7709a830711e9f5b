/*
 * Adds nothing to Result; it only gives these results their own type.
 */
package kd.conc.conbs.common.pojo.inspect.result;

import kd.conc.conbs.common.pojo.Result;

public class CustomInspectResult extends Result{
}
