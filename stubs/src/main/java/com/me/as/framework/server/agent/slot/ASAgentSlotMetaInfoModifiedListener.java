// Stand-in for the application server's agent slot listener contract: told whenever the slot
// policy is set up or changed.
package com.me.as.framework.server.agent.slot;

import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;

public interface ASAgentSlotMetaInfoModifiedListener {

    void metadataInfoModified(ASAgentSlotInfoBean bean) throws Exception;
}
