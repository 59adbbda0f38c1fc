/*
 * Finds the attachment panel controls of a form. It resolves the form number to a metadata id,
 * reads the runtime form metadata and keeps the items that are AttachmentPanelAp.
 */
package kd.bos.export.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.ControlAp;

/**
 * 导入导出附件相关工具
 */
public class ImpExpAttachmentUtil {

    /**
     * 获取表单的附件面板
     *
     * @param entityNumber 表单编码
     * @return 附件面板集合，表单不存在时为空集合
     */
    public static List<AttachmentPanelAp> getAttachmentPanelAps(String entityNumber) {
        List<AttachmentPanelAp> aps = new ArrayList<>();
        String formId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        if (formId == null) {
            return aps;
        }
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        // Panels are kept in the order getItems returns them.
        for (ControlAp<?> item : formMetadata.getItems()) {
            if (item instanceof AttachmentPanelAp) {
                aps.add((AttachmentPanelAp)item);
            }
        }
        return aps;
    }
}
