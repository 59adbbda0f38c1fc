package kd.bos.mvc.export;

/**
 * 导出模型类型：按导入模板导出，或按导出模板导出
 */
public enum ExportModelTypeEnum {
    /** 导入模板（IMPT） */
    MODEL_FOR_IMPT,
    /** 导出模板（EXPT） */
    MODEL_FOR_EXPT
}
