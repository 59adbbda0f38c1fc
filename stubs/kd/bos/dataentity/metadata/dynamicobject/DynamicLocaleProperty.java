/* Stand-in for the platform host: the per-language rows of multi-language fields. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
}
