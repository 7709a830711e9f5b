// Stand-in for the platform's entity metadata of a form; the fields are read from the entity type here.
package kd.bos.metadata.entity;

public class EntityMetadata {
}
