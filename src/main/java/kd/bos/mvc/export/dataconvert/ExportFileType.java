/*
 * Enumerates the two kinds of export file, Excel and CsvFile.
 */
package kd.bos.mvc.export.dataconvert;

/**
 * 导出文件类型
 */
public enum ExportFileType {
    Excel, CsvFile
}
