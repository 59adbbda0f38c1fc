/* Stand-in for the platform host: the internationalisation service helper. */
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatFactory;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

public class InteServiceHelper {

    public static List<EnabledLang> getMultiLangEnabledLang() {
        return ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
    }

    public static FormatObject getUserFormat(long userId) {
        return FormatFactory.getFormat(userId);
    }
}
