/* Stand-in for the platform host: the open views of the session, by page id. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public List<IFormView> getViews() {
        return new ArrayList<>(views.values());
    }
}
