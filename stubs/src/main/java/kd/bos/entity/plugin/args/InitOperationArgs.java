// Stand-in for the platform's event that starts an operation.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
