/*
 * Describes one template column during entry export by template: the field it maps to, its
 * position in the entry row data, whether it is the match-id column, and the column keys of a
 * field split into several columns. The fields have no setters and are filled by the nested
 * builder's build method.
 */
package kd.bos.form.dto;

import java.util.List;

/**
 * 单据体按模板导出时，模板字段在分录行数据中的位置（按模板顺序排列）
 */
public class ExportEntryByTemplateForSort {

    /**
     * 字段标识，字段不在分录中时为null
     */
    private String fieldName;

    /**
     * 字段在分录行数据中的下标，-1为匹配id列，null为不在分录中
     */
    private Integer indexInEntry;

    /**
     * 是否为匹配id（分录主键）
     */
    private boolean isPk;

    /**
     * 拆分为多列的字段（基础资料、弹性域、多语言、大文本）各列的标识
     */
    private List<String> flexColumns;

    public String getFieldName() {
        return fieldName;
    }

    public Integer getIndexInEntry() {
        return indexInEntry;
    }

    public boolean isPk() {
        return isPk;
    }

    /**
     * Returns the same list reference that was given to the builder.
     */
    public List<String> getFlexColumns() {
        return flexColumns;
    }

    /**
     * 构造器
     */
    public static final class ExportEntryByTemplateForSortBuilder {
        /**
         * Builder state that build copies into a new instance; unset references stay null and isPk
         * stays false.
         */
        private String fieldName;
        private Integer indexInEntry;
        private boolean isPk;
        private List<String> flexColumns;

        /**
         * The private constructor makes the static factory method the only way to get a builder.
         */
        private ExportEntryByTemplateForSortBuilder() {
        }

        public static ExportEntryByTemplateForSortBuilder anExportEntryByTemplateForSort() {
            return new ExportEntryByTemplateForSortBuilder();
        }

        public ExportEntryByTemplateForSortBuilder withFieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public ExportEntryByTemplateForSortBuilder withIndexInEntry(Integer indexInEntry) {
            this.indexInEntry = indexInEntry;
            return this;
        }

        public ExportEntryByTemplateForSortBuilder withIsPk(boolean isPk) {
            this.isPk = isPk;
            return this;
        }

        public ExportEntryByTemplateForSortBuilder withFlexColumns(List<String> flexColumns) {
            this.flexColumns = flexColumns;
            return this;
        }

        /**
         * Each call creates a new instance, so one builder can produce several. The flexColumns
         * list reference is shared between the builder and every instance it builds.
         */
        public ExportEntryByTemplateForSort build() {
            ExportEntryByTemplateForSort sort = new ExportEntryByTemplateForSort();
            sort.fieldName = fieldName;
            sort.indexInEntry = indexInEntry;
            sort.isPk = isPk;
            sort.flexColumns = flexColumns;
            return sort;
        }
    }
}
