// Stand-in for the platform's multi-choice combo property: the chosen values joined by commas.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
