// Stand-in for the host platform's com.quatator.domXML.view.ViewRepository: the views defined in class-path view files.
package com.quatator.domXML.view;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code getView("file.xml:viewId")} reads {@code <views><view id class?>...</view></views>} from the class path,
 * creates the class named by {@code class} (default {@link View}) and initialises it; views are kept once made.
 */
public final class ViewRepository {

    private static final Map<String, IView> VIEWS = new ConcurrentHashMap<>();

    private ViewRepository() {
    }

    public static IView getView(String fileAndId) {
        return VIEWS.computeIfAbsent(fileAndId, ViewRepository::load);
    }

    private static IView load(String fileAndId) {
        int colon = fileAndId.indexOf(':');
        String file = fileAndId.substring(0, colon);
        String id = fileAndId.substring(colon + 1);
        try (InputStream in = ViewRepository.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                throw new IllegalArgumentException("View file not on the class path: " + file);
            }
            for (Element view : new SAXBuilder().build(in).getRootElement().getChildren("view")) {
                if (id.equals(view.getAttributeValue("id"))) {
                    String className = view.getAttributeValue("class", View.class.getName());
                    IView instance = (IView) Class.forName(className).getDeclaredConstructor().newInstance();
                    instance.init(view.clone());
                    return instance;
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot load view " + fileAndId, e);
        }
        throw new IllegalArgumentException("No view '" + id + "' in " + file);
    }
}
