/* Stand-in for the platform host: the internationalisation service helper. */
package kd.bos.servicehelper.inte;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

public class InteServiceHelper {

    public static List<EnabledLang> getMultiLangEnabledLang() {
        return ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
    }
}
