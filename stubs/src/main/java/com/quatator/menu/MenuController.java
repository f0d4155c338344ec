// Stand-in for the host platform's com.quatator.menu.MenuController: the page status of a work item's menu, kept in
// table menu_page_status (a plain holder; the platform draws the menu from it).
package com.quatator.menu;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.shared.APException;
import com.quatator.webshared.ControlData;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MenuController {

    private final int workItemId;
    private final DatabaseResourceAgent dra;
    private final Map<String, Object[]> statuses = new LinkedHashMap<String, Object[]>();

    private MenuController(int workItemId, DatabaseResourceAgent dra) {
        this.workItemId = workItemId;
        this.dra = dra;
    }

    /** @return the menu of the control data's work item */
    public static MenuController getMenuController(ControlData controlData, DatabaseResourceAgent dra) throws APException {
        if (controlData.getWorkItem() == null) {
            throw new APException("No work item for the menu");
        }
        return new MenuController(controlData.getWorkItem().getWorkItemId().intValue(), dra);
    }

    public void setPageStatus(String pageId, int status, String statusText) {
        statuses.put(pageId, new Object[] {status, statusText});
    }

    /** Writes the page statuses set so far. */
    public void store() throws APException, SQLException {
        PreparedStatement ps = dra.getConnection(false).prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(
                "MERGE INTO ${db_table_prefix}menu_page_status (work_item_id, page_id, status, status_text) KEY (work_item_id, page_id) VALUES (?,?,?,?)"));
        try {
            for (Map.Entry<String, Object[]> entry : statuses.entrySet()) {
                ps.setInt(1, workItemId);
                ps.setString(2, entry.getKey());
                ps.setInt(3, (Integer) entry.getValue()[0]);
                ps.setString(4, (String) entry.getValue()[1]);
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
    }

    /** As store: writes the page statuses set so far. */
    public void update() throws APException, SQLException {
        store();
    }
}
