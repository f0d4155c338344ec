// Stand-in for the host platform's com.quatator.workitemassistant.comments.CommentsManager: stores the comments of a work item's assistant.
package com.quatator.workitemassistant.comments;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.shared.APException;
import com.quatator.workitemassistant.WorkItemAssistant;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes work item assistant comments to the {@code workitem_comment} table, on the agent's
 * connection; committing is left to whoever owns that connection.
 */
public class CommentsManager {

    private static final String INSERT = "INSERT INTO ${db_table_prefix}workitem_comment"
            + " (work_item_id, section_id, entered_by, entered_by_name, comment_text) VALUES (?, ?, ?, ?, ?)";

    private final DatabaseResourceAgent agent;

    public CommentsManager(DatabaseResourceAgent agent) {
        this.agent = agent;
    }

    public void insertComment(WorkItemAssistant comment) throws APException {
        try {
            agent.getConnection(false);
            PreparedStatement statement = agent.getPreparedStatement(DatabaseAgent.databaseNormalizeSQLStatement(INSERT));
            statement.setInt(1, comment.getWorkItemId());
            statement.setString(2, comment.getSectionId());
            statement.setString(3, comment.getEnteredBy());
            statement.setString(4, comment.getEnteredByName());
            statement.setString(5, comment.getComment());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new APException(e);
        } finally {
            agent.closeDatabaseResources(this);
        }
    }
}
