/* Stand-in for the platform host: reads parameters; a public parameter form's values come from the input's "parameters.public.<form id>". */
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {
    /** The values of a public parameter form, empty when it has none. */
    Map<String, Object> loadPublicParameterFromCache(String formId);
}
