// Stand-in for the platform's options of a property tree.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
}
