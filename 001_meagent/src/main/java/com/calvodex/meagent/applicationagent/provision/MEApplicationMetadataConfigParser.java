package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Criteria;

import java.util.List;

/**
 * Returns metadata beans for the given criteria.
 */
public interface MEApplicationMetadataConfigParser {

    public List<MEApplicationMetadataBean> applicationAgentProvisioning(Criteria criteria);
}
