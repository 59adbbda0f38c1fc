/* Stand-in for the platform host: the kinds of designer metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
