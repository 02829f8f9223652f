/*
 * Declares two ways to produce lists of application metadata beans: one from query criteria, the
 * other from a Long-keyed map of agent beans together with a DataObject.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.Map;

/**
 * Returns metadata beans for the given criteria.
 */
public interface MEApplicationMetadataConfigParser {

    public List<MEApplicationMetadataBean> applicationAgentProvisioning(Criteria criteria);

    public List<MEApplicationMetadataBean> applicationAgentUpgrade(Map<Long, MEApplicationAgentBean> applicationAgentBeanMap, DataObject meApplicationAgentDo);
}
