// Stand-in for the platform's kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
