// Stand-in for the platform's must-input check of a property: its comparator tells an empty value.
package kd.bos.entity.validate;

public interface IValidatorHanlder {
    ValueComparator getValueComparator();
}
