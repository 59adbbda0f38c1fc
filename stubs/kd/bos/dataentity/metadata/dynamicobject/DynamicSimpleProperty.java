/* Stand-in for the platform host: a property holding a plain value. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
}
