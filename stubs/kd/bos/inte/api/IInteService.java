/* Stand-in for the platform host: the internationalisation service. */
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
    List<EnabledLang> getMultiLangEnabledLang();
}
