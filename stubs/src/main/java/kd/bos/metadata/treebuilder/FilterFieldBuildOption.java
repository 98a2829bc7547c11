/* Stand-in of the host platform: how the columns of a filter grid are built (the stand-in has no choices). */
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {
}
