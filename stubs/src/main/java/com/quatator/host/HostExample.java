// Stand-in for the host platform's side of the plug-in hooks: loads the settings, prepares the database,
// creates the plug-in class named on the command line, calls it as the platform would and prints what came back.
package com.quatator.host;

import com.quatator.database.DatabaseAgent;
import com.quatator.service.config.ConfigurationManager;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Arrays;

/**
 * Runs one plug-in hook: {@code HostExample <sub-command> <class> <files...>}.
 */
public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: HostExample <sub-command> <class> [files...]");
            return;
        }
        start(System.getProperty("intkit_properties", "src/main/webapp/WEB-INF/intkit.properties"));
        // account and delete name no plug-in class: they run the managers that WorkItemFactory gives
        if ("account".equals(args[0])) {
            HostAccounts.account(Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        if ("delete".equals(args[0])) {
            WorkItemHost.delete(args[1]);
            return;
        }
        String[] rest = Arrays.copyOfRange(args, 2, args.length);
        Object plugin = Class.forName(args[1]).getDeclaredConstructor().newInstance();
        switch (args[0]) {
            case "command":
                WorkItemHost.command(plugin, rest);
                break;
            // lists: connector, list, correct, view, tdp (see HostLists)
            case "connector":
                HostLists.connector((com.quatator.connector.impl.ConnectorManager) plugin, rest);
                break;
            case "validate": // a connector that is a page validator, called when the item's page is validated
                WorkItemHost.validate((com.quatator.connector.impl.ConnectorManager) plugin, rest);
                break;
            case "list":
                HostLists.list((com.quatator.customlists.ICustomListBuilder) plugin, rest);
                break;
            case "correct":
                HostLists.correct((com.quatator.data.corrections.IDataValueCorrector) plugin, rest);
                break;
            case "view":
                HostLists.view((com.quatator.domXML.view.IView) plugin, rest);
                break;
            case "tdp":
                HostLists.tdp((com.quatator.trandef.provider.builtin.XMLTransactionDefinitionProvider) plugin, rest);
                break;
            case "turnstile": // turnstile: page image (T7), account from a staged response (T9)
                HostTurnstile.run(plugin, rest);
                break;
            case "convert": // upload: one upload data converter (U2)
                HostUpload.convert(plugin, rest);
                break;
            case "import": // upload: an upload request through an import processor (U1)
                HostUpload.importRequest((com.quatator.agencyconnect.ImportBaseProcessor) plugin, rest);
                break;
            case "losssummary": // losshist: an account's loss summaries rebuilt (H2)
                lossSummary((com.quatator.account.model.IAccountLossSummaryManager) plugin, rest[0]);
                break;
            default:
                System.out.println("Unknown sub-command: " + args[0] + " (" + plugin.getClass().getName() + ", " + rest.length + " files)");
        }
    }

    /**
     * {@code losssummary <class> <account.xml | stored account id>}: rebuilds the account's loss summaries as the account
     * pages do when its losses change, stores a stored account's data again and prints the account XML.
     */
    public static void lossSummary(com.quatator.account.model.IAccountLossSummaryManager manager, String account) throws Exception {
        com.quatator.domXML.web.APDOMDBManager store = new com.quatator.domXML.web.APDOMDBManager();
        boolean stored = account.matches("\\d+");
        com.quatator.domXML.APDataCollection data = stored ? store.get(Integer.parseInt(account)) : HostLists.readData(account);
        manager.createOrUpdateLossSummaryInfo(data);
        if (stored) {
            store.persist(data, HostLists.profile().getSubject().getLoginId());
        }
        store.close();
        System.out.println(data.getXMLDocument());
    }

    /** Loads the settings file into AppProperties and prepares the database, as the web start does. */
    public static void start(String propertiesFile) throws Exception {
        File file = new File(propertiesFile);
        AppProperties.setContextPath(file.getAbsoluteFile().getParentFile().getParent());
        try (InputStream is = new FileInputStream(file)) {
            AppProperties.loadApplicationPropertiesFile(is, false, file.getAbsolutePath());
        }
        ConfigurationManager.initialize(file, null);
        try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection()) {
            connection.isValid(1);
        }
    }
}
