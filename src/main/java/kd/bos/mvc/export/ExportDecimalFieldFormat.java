/*
 * Rewrites decimal field values in a JSON copy of bill rows into precision objects worked out by
 * number format providers. formatData first groups the bill's decimal fields by the entity that
 * holds each field's control property, or by the field's own entity when it has none. It then
 * sends each group to the head, entry or sub-entry walker, which steps through coll and jsonArr
 * side by side by index. The JSON must mirror the rows: the same indexes, with nested arrays under
 * each entry's name. Providers are cached per field name for the life of the instance, so the rows
 * seen on a field's first lookup are the ones its provider is built from.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;

@Deprecated
public class ExportDecimalFieldFormat {
	
	/**
	 * Filled only by getNumberFormatProvider and never cleared, so reusing one instance across
	 * calls or bill types reuses the providers built earlier.
	 */
	private Map<String, NumberFormatProvider> numberFormatProviders = new HashMap<>();
	
	/**
	 * Groups with a null or empty field list are skipped.
	 */
	public void formatData(DynamicObjectCollection coll, BillEntityType billEntityType, JSONArray jsonArr) {
		
		Map<String, List<FmtField>> fmtMapping = groupfmtFieldByEntity(billEntityType);
		for(Map.Entry<String, List<FmtField>> fmtmap : fmtMapping.entrySet()) {
			List<FmtField> fmtFields = fmtmap.getValue();
			if(fmtFields == null || fmtFields.isEmpty()) {
				continue;
			}
			// The group key is an entity name; if the lookup finds no entity, or finds the bill
			// type itself, the group goes to formatHeadData; an entity that is a SubEntryType or
			// EntryType goes to the matching walker; any other entity type leaves the group
			// untouched.
			EntityType entityType = billEntityType.getAllEntities().get(fmtmap.getKey());
			if(entityType != null && !(entityType instanceof BillEntityType)) {
				if(entityType instanceof SubEntryType) {
					formatSubEntryData(coll, jsonArr, entityType, fmtFields);
				} else if (entityType instanceof EntryType) {
					formatEntryData(coll, jsonArr, entityType, fmtFields);
				}
			} else {
				formatHeadData(coll, jsonArr, entityType, fmtFields);
			}
		}
		
	}
	
	/**
	 * Handles fields whose control value lives on the bill head: for each bill row, each field is
	 * reached through its own parent, with the head row passed as the control row.
	 */
	private void formatHeadData(DynamicObjectCollection coll, JSONArray jsonArr, EntityType entityType, List<FmtField> fmtFields) {
		int size = coll.size();
		for(int i = 0; i < size; i++) {
			DynamicObject obj = coll.get(i);
			JSONObject dataObj = jsonArr.getJSONObject(i);
			for(FmtField fmt : fmtFields) {
				IDataEntityType parentType = fmt.getFieldProp().getParent();
				
				// For a sub-entry field, the sub-entry's parent is the entry, so the walk goes
				// bill row, then entry rows, then sub rows under that parent's name.
				if(parentType instanceof SubEntryType) {
					DynamicObjectCollection dataRows = obj.getDynamicObjectCollection(parentType.getParent().getName());
					JSONArray dataRowsJSON = dataObj.getJSONArray(parentType.getParent().getName());
					int entrysize = dataRows.size();
					
					for(int j = 0; j < entrysize; j++) {
						DynamicObject dataRow = dataRows.get(j);
						JSONObject dataRowJSON = dataRowsJSON.getJSONObject(j);
						
						DynamicObjectCollection subDataRows = dataRow.getDynamicObjectCollection(parentType.getName());
						
						JSONArray subDataRowsJSON = dataRowJSON.getJSONArray(parentType.getName());
						 // The head row and the sub rows of the entry row in use here build the
						 // provider only on the field's first lookup; later entry rows reuse it.
						 NumberFormatProvider numberFormat = getNumberFormatProvider(fmt,obj,subDataRows);
						int subsize = subDataRows.size();
						for(int k = 0; k < subsize; k++) {
							DynamicObject subDataRow = subDataRows.get(k);
							
							NumberPrecision numberPrecision = numberFormat.getFormatPrecision(fmt.getFieldName(), subDataRow,obj);
							if(numberPrecision != null) {
								// Grouping is switched off on each precision before it is stored
								// in the JSON row.
								numberPrecision.setGroupingUsed(false);
								subDataRowsJSON.getJSONObject(k).put(fmt.getFieldName(), numberPrecision);
							} else {
								// When no precision is found, the key is removed, so that field
								// disappears from the JSON row.
								subDataRowsJSON.getJSONObject(k).remove(fmt.getFieldName());
							}
						}
					}
					
					
				} else if(parentType instanceof EntryType) {
					DynamicObjectCollection dataRows = obj.getDynamicObjectCollection(parentType.getName());
					JSONArray dataRowsJSON = dataObj.getJSONArray(parentType.getName());
					 NumberFormatProvider numberFormat = getNumberFormatProvider(fmt,obj,dataRows);
					int entrysize = dataRows.size();
					for(int j = 0; j < entrysize; j++) {
						DynamicObject dataRow = dataRows.get(j);
						JSONObject dataRowJSON = dataRowsJSON.getJSONObject(j);
						
						NumberPrecision numberPrecision = numberFormat.getFormatPrecision(fmt.getFieldName(), dataRow,obj);
						if(numberPrecision != null) {
							numberPrecision.setGroupingUsed(false);
							dataRowsJSON.getJSONObject(j).put(fmt.getFieldName(), numberPrecision);
						} else {
							dataRowsJSON.getJSONObject(j).remove(fmt.getFieldName());
						}
					}
				} else if(parentType instanceof BillEntityType) {
					 // coll.get(0) cannot fail here, because this point is reached only inside the
					 // loop over a non-empty coll.
					 NumberFormatProvider numberFormat = getNumberFormatProvider(fmt,coll.get(0),coll);
					NumberPrecision numberPrecision = numberFormat.getFormatPrecision(fmt.getFieldName(), obj,obj);
					if(numberPrecision != null) {
						numberPrecision.setGroupingUsed(false);
						dataObj.put(fmt.getFieldName(), numberPrecision);
					} else {
						dataObj.remove(fmt.getFieldName());
					}
				}
			}
		}
		
		
	}
	
	/**
	 * Handles fields whose control value lives on an entry row: each entry row serves as the
	 * control row for fields on that entry or on its sub-entries.
	 */
	private void formatEntryData(DynamicObjectCollection coll, JSONArray jsonArr, EntityType entityType, List<FmtField> fmtFields) {
		int size = coll.size();
		for(int i = 0; i < size; i++) {
			DynamicObject obj = coll.get(i);
			JSONObject dataObj = jsonArr.getJSONObject(i);
			
			DynamicObjectCollection dataRows = obj.getDynamicObjectCollection(entityType.getName());
			JSONArray dataRowsJSON = dataObj.getJSONArray(entityType.getName());
			int entrysize = dataRows.size();
			for(int j = 0; j < entrysize; j++) {
				DynamicObject dataRow = dataRows.get(j);
				JSONObject dataRowJSON = dataRowsJSON.getJSONObject(j);
				
				for(FmtField fmt : fmtFields) {
					IDataEntityType parentType = fmt.getFieldProp().getParent();
					
					if(parentType instanceof SubEntryType) {
						DynamicObjectCollection subDataRows = dataRow.getDynamicObjectCollection(parentType.getName());
						JSONArray subDataRowsJSON = dataRowJSON.getJSONArray(parentType.getName());
						NumberFormatProvider numberFormat = getNumberFormatProvider(fmt,dataRow,subDataRows);
						int subsize = subDataRows.size();
						for(int k = 0; k < subsize; k++) {
							DynamicObject subDataRow = subDataRows.get(k);
							
							NumberPrecision numberPrecision = numberFormat.getFormatPrecision(fmt.getFieldName(), subDataRow,dataRow);
							if(numberPrecision != null) {
								numberPrecision.setGroupingUsed(false);
								subDataRowsJSON.getJSONObject(k).put(fmt.getFieldName(), numberPrecision);
							} else {
								subDataRowsJSON.getJSONObject(k).remove(fmt.getFieldName());
							}
						}
					} else if(parentType instanceof EntryType) {
						// dataRows.get(0) is reached only inside the loop over a non-empty
						// dataRows; the first entry row builds the provider, while each row passes
						// itself as both the data row and the control row.
						NumberFormatProvider numberFormat = getNumberFormatProvider(fmt,dataRows.get(0),dataRows);
						NumberPrecision numberPrecision = numberFormat.getFormatPrecision(fmt.getFieldName(), dataRow,dataRow);
						if(numberPrecision != null) {
							numberPrecision.setGroupingUsed(false);
							dataRowJSON.put(fmt.getFieldName(), numberPrecision);
						} else {
							dataRowJSON.remove(fmt.getFieldName());
						} 
					}
				}
			}
		}
	}
	
	/**
	 * Handles fields controlled from a sub-entry: the entity's parent names the entry collection,
	 * and each sub row is its own control row.
	 */
	private void formatSubEntryData(DynamicObjectCollection coll, JSONArray jsonArr, EntityType entityType, List<FmtField> fmtFields) {
		int size = coll.size();
		for(int i = 0; i < size; i++) {
			DynamicObject obj = coll.get(i);
			JSONObject dataObj = jsonArr.getJSONObject(i);
			
			DynamicObjectCollection dataRows = obj.getDynamicObjectCollection(entityType.getParent().getName());
			JSONArray dataRowsJSON = dataObj.getJSONArray(entityType.getParent().getName());
			int entrysize = dataRows.size();
			for(int j = 0; j < entrysize; j++) {
				DynamicObject dataRow = dataRows.get(j);
				JSONObject dataRowJSON = dataRowsJSON.getJSONObject(j);
				
				DynamicObjectCollection subDataRows = dataRow.getDynamicObjectCollection(entityType.getName());
				JSONArray subDataRowsJSON = dataRowJSON.getJSONArray(entityType.getName());
				int subsize = subDataRows.size();
				for(int k = 0; k < subsize; k++) {
					DynamicObject subDataRow = subDataRows.get(k);
					
					for(FmtField fmt : fmtFields) {
						// On a field's first lookup the provider is built from the current sub row
						// and its collection; later sub rows reuse that cached provider.
						NumberFormatProvider numberFormat = getNumberFormatProvider(fmt,subDataRow,subDataRows);
						NumberPrecision numberPrecision = numberFormat.getFormatPrecision(fmt.getFieldName(), subDataRow,subDataRow);
						if(numberPrecision != null) {
							numberPrecision.setGroupingUsed(false);
							subDataRowsJSON.getJSONObject(k).put(fmt.getFieldName(), numberPrecision);
						} else {
							subDataRowsJSON.getJSONObject(k).remove(fmt.getFieldName());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Keeps only DecimalProp fields: BigIntProp fields and fields under a LinkEntryType are
	 * skipped first. For example, a decimal field on an entry whose control property sits on the
	 * head is listed under the head's name, so formatHeadData handles it.
	 */
	private Map<String, List<FmtField>> groupfmtFieldByEntity(BillEntityType billEntityType){
		Map<String, List<FmtField>> fmtMapping = new HashMap<>();
		Map<String, IDataEntityProperty> allFields = billEntityType.getAllFields();
		for(IDataEntityProperty prop : allFields.values()) {
			if(prop instanceof BigIntProp) {
				continue;
			}else if(prop.getParent() instanceof LinkEntryType){
				continue;
			} else if(prop instanceof DecimalProp) {
				String controlPropName = ((DecimalProp)prop).getControlPropName();
				if(StringUtils.isBlank(controlPropName)) {
					addNoFmtMapping(fmtMapping, prop);
				} else {
					// A control name that does not match any field falls back to the field's own
					// entity, just like a blank one.
					IDataEntityProperty controlProp = allFields.get(controlPropName);
					if(controlProp == null) {
						addNoFmtMapping(fmtMapping, prop);
					} else {
						String controlParentKey = controlProp.getParent().getName();
						List<FmtField> fmtFields = fmtMapping.get(controlParentKey);
						if(fmtFields == null) {
							fmtFields = new ArrayList<>();
							fmtMapping.put(controlParentKey, fmtFields);
						}
						FmtField fmtField = new FmtField(prop, prop.getName(), controlPropName);
						fmtFields.add(fmtField);
					}
				}
			}
		}
		return fmtMapping;
	}
	
	/**
	 * Files the field under its own parent entity with a null control name.
	 */
	private void addNoFmtMapping(Map<String, List<FmtField>> fmtMapping,IDataEntityProperty prop) {
		List<FmtField> fmtFields = fmtMapping.get(prop.getParent().getName());
		if(fmtFields == null) {
			fmtFields = new ArrayList<>();
			fmtMapping.put(prop.getParent().getName(), fmtFields);
		}
		FmtField fmtField = new FmtField(prop, prop.getName(), null);
		fmtFields.add(fmtField);
	}
	
	
	/**
	 * Built once per field name; on later calls the controlRow and formatRows passed in are
	 * ignored, and the cached provider is returned.
	 */
	private NumberFormatProvider getNumberFormatProvider(FmtField fmtField,DynamicObject controlRow, DynamicObjectCollection formatRows) {
		if(!numberFormatProviders.containsKey(fmtField.getFieldName())) {
			List<FmtField> fmtFields = new ArrayList<>();
			fmtFields.add(fmtField);
			NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, formatRows,controlRow);
			numberFormatProviders.put(fmtField.getFieldName(), numberFormatProvider);
		}
		return numberFormatProviders.get(fmtField.getFieldName());
	}
	
	

}
