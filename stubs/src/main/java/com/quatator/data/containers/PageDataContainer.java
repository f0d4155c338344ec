// Stand-in for the host platform's com.quatator.data.containers.PageDataContainer: a page's data, one aggregate container per roster entry.
package com.quatator.data.containers;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;

/** The data of one page: one section, or one per roster entry when the page is a roster. */
public class PageDataContainer extends DataContainer {

    private final Page page;
    private final AggregateDataContainer[] aggregateDataContainers;

    public PageDataContainer(Page page, DataManager dataManager, APDataCollection data) {
        this.page = page;
        int count = page.isRoster() && data != null ? data.getCount(page.getDataSource()) : 1;
        aggregateDataContainers = new AggregateDataContainer[Math.max(count, 1)];
        for (int i = 0; i < aggregateDataContainers.length; i++) {
            aggregateDataContainers[i] = new AggregateDataContainer(page, dataManager, data, new int[] {i});
        }
    }

    public Page getPage() {
        return page;
    }

    public AggregateDataContainer[] getAggregateDataContainers() {
        return aggregateDataContainers;
    }

    public boolean isRosterBased() {
        return page.isRoster();
    }

    public String getRosterDataSource() {
        return page.getDataSource();
    }
}
