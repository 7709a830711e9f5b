// Stand-in for the platform's link entry property: the rows recording a bill's sources.
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
